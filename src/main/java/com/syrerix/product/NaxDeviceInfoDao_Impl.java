/*
 * Stores and loads NaxDeviceInfo records in the t_nax_dev_info table through a Room database,
 * turning each record into one 33-column row and back. Writes go through a single insertion
 * adapter, built once in the constructor, whose SQL text and binder must list the columns in the
 * same order. Each of the three queries borrows a pooled statement, runs it through DBUtil.query,
 * finds every column by name, copies rows into new objects, and then closes the cursor and
 * releases the statement in a finally block. Nullable Boolean fields are stored as 1, 0 or NULL,
 * and any non-zero value reads back as true.
 */
package com.syrerix.product;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements NaxDeviceInfoDao on top of one RoomDatabase. Instances keep no per-call state beyond
 * the shared database and adapter. Every query builds, runs and disposes of its own statement and
 * cursor, so calls do not depend on one another's order.
 */
public final class NaxDeviceInfoDao_Impl implements NaxDeviceInfoDao {
  /**
   * Database that every method reads from or writes to. Each method first asks it to confirm that
   * the calling thread is not inside a suspending transaction, because these blocking calls must
   * not run there.
   */
  private final RoomDatabase __db;

  /**
   * The one insertion adapter that insertAll uses. It holds the INSERT text and the binder, and
   * the library reuses its compiled statement across calls instead of recompiling the SQL each
   * time.
   */
  private final EntityInsertionAdapter<NaxDeviceInfo> __insertionAdapterOfNaxDeviceInfo;

  /**
   * Both fields are final and set once here. The adapter is given the same database instance, so
   * inserts and queries always run against one database.
   */
  public NaxDeviceInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies the two things an insert needs: the SQL text, and a binder
    // that copies one NaxDeviceInfo into that SQL's placeholders.
    this.__insertionAdapterOfNaxDeviceInfo = new EntityInsertionAdapter<NaxDeviceInfo>(__db) {
      // Returns the fixed INSERT text. The adapter compiles it and then calls bind once for each
      // record before executing.
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint violation stop the statement and throw, so an
        // existing row is never replaced. nullif(?, 0) turns an id of 0 into NULL and passes any
        // other id through: binding 0 stores NULL in id, and binding 7 stores 7. The 33 column
        // names and 33 placeholders match by position, so adding or moving a column needs the same
        // change in bind.
        return "INSERT OR ABORT INTO `t_nax_dev_info` (`id`,`model`,`identifier`,`p2p`,`location`,`is_audio_play_enable`,`is_audio_play_now`,`audio_play_type`,`audio_play_channel`,`audio_play_sample_rate`,`audio_play_bits`,`is_audio_send_enable`,`audio_send_type`,`audio_send_channel`,`audio_send_sample_rate`,`audio_send_bits`,`is_video_play_enable`,`video_play_type`,`video_play_width`,`video_play_height`,`video_play_fps`,`is_video_send_enable`,`video_send_type`,`video_send_width`,`video_send_height`,`video_send_fps`,`allow_sdcard_review`,`allow_cloud_review`,`audio_record_mute`,`is_ptz_exist`,`is_flip_v_enable`,`is_flip_h_enable`,`is_mqtt_exist`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one record into the compiled statement. Placeholder k must carry the value for the
      // k-th column listed in createQuery; shifting one binding would store every later field in
      // the wrong column. Unset fields bind NULL, strings bind as text, and every number or flag
      // binds as a long.
      @Override
      public void bind(SupportSQLiteStatement statement, NaxDeviceInfo value) {
        // 0. id
        statement.bindLong(1, value.id);
        // 1. model
        if (value.model == null) {
          // A null model becomes SQL NULL. The readers below turn NULL back into a null field, so
          // null survives a round trip.
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.model);
        }
        // 2. identifier
        if (value.identifier == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.identifier);
        }
        // 3. p2p
        if (value.p2p == null) {
          statement.bindNull(4);
        } else {
          // p2p is an Integer widened to long for binding. The readers use getInt, so the stored
          // value comes back as the same Integer.
          statement.bindLong(4, value.p2p);
        }
        // 4. location
        if (value.location == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.location);
        }
        // Nullable Boolean flags pass through an Integer first: true becomes 1, false becomes 0,
        // and null stays null, giving three storable states. The readers reverse this, so a stored
        // 0 comes back false, 1 comes back true and NULL comes back null.
        final Integer _tmp;
        if (value.isAudioPlayEnable == null) {
          _tmp = null;
        } else {
          _tmp = value.isAudioPlayEnable ? 1 : 0;
        }
        if (_tmp == null) {
          // Binding NULL rather than 0 keeps an unset flag distinct from false.
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        // Placeholder 7 is is_audio_play_now, with the same three-way mapping of true, false and
        // null.
        final Integer _tmp_1;
        if (value.isAudioPlayNow == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isAudioPlayNow ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        // 7. audioPlayType
        if (value.audioPlayType == null) {
          statement.bindNull(8);
        } else {
          // The audio play settings at placeholders 8 to 11 are plain Integers, bound as given
          // with no range checks.
          statement.bindLong(8, value.audioPlayType);
        }
        // 8. audioPlayChannel
        if (value.audioPlayChannel == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, value.audioPlayChannel);
        }
        // 9. audioPlaySampleRate
        if (value.audioPlaySampleRate == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, value.audioPlaySampleRate);
        }
        // 10. audioPlayBits
        if (value.audioPlayBits == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, value.audioPlayBits);
        }
        // isAudioSendEnable fills placeholder 12, which sits between audio_play_bits and
        // audio_send_type in the column list.
        final Integer _tmp_2;
        if (value.isAudioSendEnable == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isAudioSendEnable ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp_2);
        }
        // 12. audioSendType
        if (value.audioSendType == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.audioSendType);
        }
        // 13. audioSendChannel
        if (value.audioSendChannel == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.audioSendChannel);
        }
        // 14. audioSendSampleRate
        if (value.audioSendSampleRate == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, value.audioSendSampleRate);
        }
        // 15. audioSendBits
        if (value.audioSendBits == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, value.audioSendBits);
        }
        // Flag for placeholder 17, is_video_play_enable. Null binds NULL, true binds 1 and false
        // binds 0.
        final Integer _tmp_3;
        if (value.isVideoPlayEnable == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.isVideoPlayEnable ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_3);
        }
        // 17. videoPlayType
        if (value.videoPlayType == null) {
          // The video play settings at placeholders 18 to 21 are plain Integers, bound unchanged
          // or as NULL.
          statement.bindNull(18);
        } else {
          statement.bindLong(18, value.videoPlayType);
        }
        // 18. videoPlayWidth
        if (value.videoPlayWidth == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, value.videoPlayWidth);
        }
        // 19. videoPlayHeight
        if (value.videoPlayHeight == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, value.videoPlayHeight);
        }
        // 20. videoPlayFps
        if (value.videoPlayFps == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, value.videoPlayFps);
        }
        // Placeholder 22, is_video_send_enable, is the flag ahead of the four video send numbers.
        final Integer _tmp_4;
        if (value.isVideoSendEnable == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.isVideoSendEnable ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, _tmp_4);
        }
        // 22. videoSendType
        if (value.videoSendType == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, value.videoSendType);
        }
        // 23. videoSendWidth
        if (value.videoSendWidth == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, value.videoSendWidth);
        }
        // 24. videoSendHeight
        if (value.videoSendHeight == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, value.videoSendHeight);
        }
        // 25. videoSendFps
        if (value.videoSendFps == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, value.videoSendFps);
        }
        // Placeholders 27 to 29 bind the two review flags and audioRecordMute, using the same
        // Boolean-to-integer mapping.
        final Integer _tmp_5;
        if (value.allowSdcardReview == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.allowSdcardReview ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, _tmp_5);
        }
        final Integer _tmp_6;
        if (value.allowCloudReview == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = value.allowCloudReview ? 1 : 0;
        }
        if (_tmp_6 == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, _tmp_6);
        }
        final Integer _tmp_7;
        if (value.audioRecordMute == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = value.audioRecordMute ? 1 : 0;
        }
        if (_tmp_7 == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, _tmp_7);
        }
        // isPtzExist binds to is_ptz_exist at placeholder 30.
        final Integer _tmp_8;
        if (value.isPtzExist == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.isPtzExist ? 1 : 0;
        }
        if (_tmp_8 == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmp_8);
        }
        // Field and column names differ here. canBeFlippedVertical is stored in is_flip_v_enable
        // at placeholder 31, and canBeFlippedHorizontal below is stored in is_flip_h_enable at 32.
        // The readers map them back by these same column names.
        final Integer _tmp_9;
        if (value.canBeFlippedVertical == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.canBeFlippedVertical ? 1 : 0;
        }
        if (_tmp_9 == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, _tmp_9);
        }
        final Integer _tmp_10;
        if (value.canBeFlippedHorizontal == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.canBeFlippedHorizontal ? 1 : 0;
        }
        if (_tmp_10 == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, _tmp_10);
        }
        // hasMQTT is stored in is_mqtt_exist, the 33rd and last placeholder. Adding a column after
        // it means extending both the column list and this method.
        final Integer _tmp_11;
        if (value.hasMQTT == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.hasMQTT ? 1 : 0;
        }
        if (_tmp_11 == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, _tmp_11);
        }
      }
    };
  }

  /**
   * Inserts every given record in one transaction, so either all rows are written or, if any
   * insert throws, none are. Records go in in array order. An empty array opens and commits an
   * empty transaction. Each id passes through nullif in the SQL, so an id of 0 is stored as NULL.
   */
  @Override
  public void insertAll(final NaxDeviceInfo... records) {
    // Throws if the current thread is inside a suspending transaction. It runs before the
    // transaction starts, so nothing is opened when it fails.
    __db.assertNotSuspendingTransaction();
    // Opening the transaction before inserting groups all records into one commit. A failure
    // partway through therefore cannot leave some of the records stored.
    __db.beginTransaction();
    try {
      // The adapter binds and executes each record in turn. An ABORT from any one of them
      // propagates out of this call and skips setTransactionSuccessful.
      __insertionAdapterOfNaxDeviceInfo.insert(records);
      // Marks the work for commit. It is reached only if every insert returned without throwing.
      __db.setTransactionSuccessful();
    } finally {
      // Always runs. It commits when the transaction was marked successful and otherwise rolls
      // back every row inserted in this call, while the original exception keeps propagating.
      __db.endTransaction();
    }
  }

  /**
   * Reads every row of the table into a new list, one NaxDeviceInfo per row. An empty table gives
   * an empty list, never null. There is no ORDER BY, so the list is in whatever order SQLite
   * returns.
   */
  @Override
  public List<NaxDeviceInfo> getAll() {
    // Fixed SQL with no arguments. Selecting * means the cursor carries all 33 columns that the
    // lookups below require.
    final String _sql = "SELECT * FROM t_nax_dev_info";
    // Borrows a pooled query object with zero bind arguments. It must be handed back through
    // release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same blocking-call guard as insertAll. It runs before the query, so no cursor exists if it
    // throws.
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the result and without a cancellation signal. The cursor
    // stays open until the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, not by position, so the column order that SELECT * produces
      // does not matter. A missing column makes getColumnIndexOrThrow throw, and the finally block
      // still closes the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
      final int _cursorIndexOfP2p = CursorUtil.getColumnIndexOrThrow(_cursor, "p2p");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfIsAudioPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_enable");
      final int _cursorIndexOfIsAudioPlayNow = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_now");
      final int _cursorIndexOfAudioPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_type");
      final int _cursorIndexOfAudioPlayChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_channel");
      final int _cursorIndexOfAudioPlaySampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_sample_rate");
      final int _cursorIndexOfAudioPlayBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_bits");
      final int _cursorIndexOfIsAudioSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_send_enable");
      final int _cursorIndexOfAudioSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_type");
      final int _cursorIndexOfAudioSendChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_channel");
      final int _cursorIndexOfAudioSendSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_sample_rate");
      final int _cursorIndexOfAudioSendBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_bits");
      final int _cursorIndexOfIsVideoPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_play_enable");
      final int _cursorIndexOfVideoPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_type");
      final int _cursorIndexOfVideoPlayWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_width");
      final int _cursorIndexOfVideoPlayHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_height");
      final int _cursorIndexOfVideoPlayFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_fps");
      final int _cursorIndexOfIsVideoSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_send_enable");
      final int _cursorIndexOfVideoSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_type");
      final int _cursorIndexOfVideoSendWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_width");
      final int _cursorIndexOfVideoSendHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_height");
      final int _cursorIndexOfVideoSendFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_fps");
      final int _cursorIndexOfAllowSdcardReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_sdcard_review");
      final int _cursorIndexOfAllowCloudReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_cloud_review");
      final int _cursorIndexOfAudioRecordMute = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_record_mute");
      final int _cursorIndexOfIsPtzExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ptz_exist");
      final int _cursorIndexOfIsFlipVEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_v_enable");
      final int _cursorIndexOfIsFlipHEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_h_enable");
      // Last of the 33 lookups. Each index is resolved once before the loop and reused for every
      // row.
      final int _cursorIndexOfIsMqttExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mqtt_exist");
      // Sizing the list to the row count avoids regrowing it while rows are added. A count of 0
      // gives an empty list.
      final List<NaxDeviceInfo> _result = new ArrayList<NaxDeviceInfo>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once, and the body
      // never runs for an empty table.
      while(_cursor.moveToNext()) {
        final NaxDeviceInfo _item;
        _item = new NaxDeviceInfo();
        // id is copied with getInt and no null check. Each of the other 32 columns checks isNull
        // first.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Strings and Integers are read only after isNull, so an unset column is kept as null
        // rather than read as a number or text.
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item.model = null;
        } else {
          _item.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfIdentifier)) {
          _item.identifier = null;
        } else {
          _item.identifier = _cursor.getString(_cursorIndexOfIdentifier);
        }
        if (_cursor.isNull(_cursorIndexOfP2p)) {
          _item.p2p = null;
        } else {
          _item.p2p = _cursor.getInt(_cursorIndexOfP2p);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item.location = null;
        } else {
          _item.location = _cursor.getInt(_cursorIndexOfLocation);
        }
        // Flags are read in two steps: first the raw integer, or null when the column is NULL,
        // then a Boolean in which any non-zero value is true. For example, a stored 1 or 2 gives
        // true, 0 gives false and NULL gives null.
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayEnable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsAudioPlayEnable);
        }
        final Boolean _tmp_1;
        if (_tmp == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _tmp != 0;
        }
        // Assigning only after both steps keeps the field null for a NULL column instead of
        // turning it into false.
        _item.isAudioPlayEnable = _tmp_1;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayNow)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsAudioPlayNow);
        }
        final Boolean _tmp_3;
        if (_tmp_2 == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _tmp_2 != 0;
        }
        _item.isAudioPlayNow = _tmp_3;
        // Integer fields such as audioPlayType are copied as stored, with NULL kept as null and no
        // range checks.
        if (_cursor.isNull(_cursorIndexOfAudioPlayType)) {
          _item.audioPlayType = null;
        } else {
          _item.audioPlayType = _cursor.getInt(_cursorIndexOfAudioPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayChannel)) {
          _item.audioPlayChannel = null;
        } else {
          _item.audioPlayChannel = _cursor.getInt(_cursorIndexOfAudioPlayChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlaySampleRate)) {
          _item.audioPlaySampleRate = null;
        } else {
          _item.audioPlaySampleRate = _cursor.getInt(_cursorIndexOfAudioPlaySampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayBits)) {
          _item.audioPlayBits = null;
        } else {
          _item.audioPlayBits = _cursor.getInt(_cursorIndexOfAudioPlayBits);
        }
        // is_audio_send_enable uses the same two-step, null-preserving read as the play flags
        // above.
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIsAudioSendEnable)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsAudioSendEnable);
        }
        final Boolean _tmp_5;
        if (_tmp_4 == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _tmp_4 != 0;
        }
        _item.isAudioSendEnable = _tmp_5;
        if (_cursor.isNull(_cursorIndexOfAudioSendType)) {
          _item.audioSendType = null;
        } else {
          _item.audioSendType = _cursor.getInt(_cursorIndexOfAudioSendType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendChannel)) {
          _item.audioSendChannel = null;
        } else {
          _item.audioSendChannel = _cursor.getInt(_cursorIndexOfAudioSendChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendSampleRate)) {
          _item.audioSendSampleRate = null;
        } else {
          _item.audioSendSampleRate = _cursor.getInt(_cursorIndexOfAudioSendSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendBits)) {
          _item.audioSendBits = null;
        } else {
          _item.audioSendBits = _cursor.getInt(_cursorIndexOfAudioSendBits);
        }
        // is_video_play_enable fills isVideoPlayEnable; a stored 0 becomes false, not null.
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIsVideoPlayEnable)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIsVideoPlayEnable);
        }
        final Boolean _tmp_7;
        if (_tmp_6 == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _tmp_6 != 0;
        }
        _item.isVideoPlayEnable = _tmp_7;
        if (_cursor.isNull(_cursorIndexOfVideoPlayType)) {
          _item.videoPlayType = null;
        } else {
          _item.videoPlayType = _cursor.getInt(_cursorIndexOfVideoPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayWidth)) {
          _item.videoPlayWidth = null;
        } else {
          _item.videoPlayWidth = _cursor.getInt(_cursorIndexOfVideoPlayWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayHeight)) {
          _item.videoPlayHeight = null;
        } else {
          _item.videoPlayHeight = _cursor.getInt(_cursorIndexOfVideoPlayHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayFps)) {
          _item.videoPlayFps = null;
        } else {
          _item.videoPlayFps = _cursor.getInt(_cursorIndexOfVideoPlayFps);
        }
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfIsVideoSendEnable)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfIsVideoSendEnable);
        }
        final Boolean _tmp_9;
        if (_tmp_8 == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _tmp_8 != 0;
        }
        _item.isVideoSendEnable = _tmp_9;
        if (_cursor.isNull(_cursorIndexOfVideoSendType)) {
          _item.videoSendType = null;
        } else {
          _item.videoSendType = _cursor.getInt(_cursorIndexOfVideoSendType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendWidth)) {
          _item.videoSendWidth = null;
        } else {
          _item.videoSendWidth = _cursor.getInt(_cursorIndexOfVideoSendWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendHeight)) {
          _item.videoSendHeight = null;
        } else {
          _item.videoSendHeight = _cursor.getInt(_cursorIndexOfVideoSendHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendFps)) {
          _item.videoSendFps = null;
        } else {
          _item.videoSendFps = _cursor.getInt(_cursorIndexOfVideoSendFps);
        }
        // allow_sdcard_review and the flags after it repeat the two-step read, each with its own
        // pair of temporaries.
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfAllowSdcardReview)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfAllowSdcardReview);
        }
        final Boolean _tmp_11;
        if (_tmp_10 == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _tmp_10 != 0;
        }
        _item.allowSdcardReview = _tmp_11;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAllowCloudReview)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfAllowCloudReview);
        }
        final Boolean _tmp_13;
        if (_tmp_12 == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _tmp_12 != 0;
        }
        _item.allowCloudReview = _tmp_13;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfAudioRecordMute)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfAudioRecordMute);
        }
        final Boolean _tmp_15;
        if (_tmp_14 == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _tmp_14 != 0;
        }
        _item.audioRecordMute = _tmp_15;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfIsPtzExist)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfIsPtzExist);
        }
        final Boolean _tmp_17;
        if (_tmp_16 == null) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _tmp_16 != 0;
        }
        _item.isPtzExist = _tmp_17;
        final Integer _tmp_18;
        // is_flip_v_enable fills canBeFlippedVertical, which reverses the mapping used in bind.
        if (_cursor.isNull(_cursorIndexOfIsFlipVEnable)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfIsFlipVEnable);
        }
        final Boolean _tmp_19;
        if (_tmp_18 == null) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _tmp_18 != 0;
        }
        _item.canBeFlippedVertical = _tmp_19;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfIsFlipHEnable)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfIsFlipHEnable);
        }
        final Boolean _tmp_21;
        if (_tmp_20 == null) {
          _tmp_21 = null;
        } else {
          _tmp_21 = _tmp_20 != 0;
        }
        _item.canBeFlippedHorizontal = _tmp_21;
        final Integer _tmp_22;
        // is_mqtt_exist fills hasMQTT. It is the last field set before the object is added to the
        // list.
        if (_cursor.isNull(_cursorIndexOfIsMqttExist)) {
          _tmp_22 = null;
        } else {
          _tmp_22 = _cursor.getInt(_cursorIndexOfIsMqttExist);
        }
        final Boolean _tmp_23;
        if (_tmp_22 == null) {
          _tmp_23 = null;
        } else {
          _tmp_23 = _tmp_22 != 0;
        }
        _item.hasMQTT = _tmp_23;
        // Each row yields a fresh object; nothing is cached or shared between rows or between
        // calls.
        _result.add(_item);
      }
      // Returning inside try still runs the finally block, so the cursor is closed before the
      // caller receives the list.
      return _result;
    } finally {
      // Closing the cursor frees its row data. This runs whether mapping finished or threw.
      _cursor.close();
      // Hands the query object back to its pool after the cursor is closed. It must not be used
      // after this.
      _statement.release();
    }
  }

  /**
   * Loads the rows whose id appears in recordIds. Ids with no matching row are skipped, an id
   * listed twice still yields its row once, and the result follows SQLite's order rather than the
   * array's. A null array throws NullPointerException at recordIds.length before any SQL runs.
   */
  @Override
  public List<NaxDeviceInfo> loadAllByIds(final Integer[] recordIds) {
    // The IN list depends on the array length, so the SQL is built on every call instead of being
    // a fixed string.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM t_nax_dev_info WHERE id IN (");
    final int _inputSize = recordIds.length;
    // Appends one placeholder per id, separated by commas. For example, three ids give ?,?,? and
    // the SQL ends in IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count passed here equals the number of placeholders just appended.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    // SQLite bind indices start at 1, so the k-th id, counting from 0, goes to index k + 1.
    int _argIndex = 1;
    for (Integer _item : recordIds) {
      // A null element binds NULL. Since NULL never equals any value under IN, it matches no row
      // and does not affect the other ids.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      // Advancing once per element keeps each id on its own placeholder. Without this step every
      // id would bind to index 1.
      _argIndex ++;
    }
    // Same blocking-call guard as the other methods, here made after all arguments are bound.
    __db.assertNotSuspendingTransaction();
    // Executes with the bound ids. The by-name column mapping that follows is the same as in
    // getAll.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same 33 by-name lookups as getAll. A missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
      final int _cursorIndexOfP2p = CursorUtil.getColumnIndexOrThrow(_cursor, "p2p");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfIsAudioPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_enable");
      final int _cursorIndexOfIsAudioPlayNow = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_now");
      final int _cursorIndexOfAudioPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_type");
      final int _cursorIndexOfAudioPlayChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_channel");
      final int _cursorIndexOfAudioPlaySampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_sample_rate");
      final int _cursorIndexOfAudioPlayBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_bits");
      final int _cursorIndexOfIsAudioSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_send_enable");
      final int _cursorIndexOfAudioSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_type");
      final int _cursorIndexOfAudioSendChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_channel");
      final int _cursorIndexOfAudioSendSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_sample_rate");
      final int _cursorIndexOfAudioSendBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_bits");
      final int _cursorIndexOfIsVideoPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_play_enable");
      final int _cursorIndexOfVideoPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_type");
      final int _cursorIndexOfVideoPlayWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_width");
      final int _cursorIndexOfVideoPlayHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_height");
      final int _cursorIndexOfVideoPlayFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_fps");
      final int _cursorIndexOfIsVideoSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_send_enable");
      final int _cursorIndexOfVideoSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_type");
      final int _cursorIndexOfVideoSendWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_width");
      final int _cursorIndexOfVideoSendHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_height");
      final int _cursorIndexOfVideoSendFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_fps");
      final int _cursorIndexOfAllowSdcardReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_sdcard_review");
      final int _cursorIndexOfAllowCloudReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_cloud_review");
      final int _cursorIndexOfAudioRecordMute = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_record_mute");
      final int _cursorIndexOfIsPtzExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ptz_exist");
      final int _cursorIndexOfIsFlipVEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_v_enable");
      final int _cursorIndexOfIsFlipHEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_h_enable");
      final int _cursorIndexOfIsMqttExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mqtt_exist");
      // Capacity comes from the number of matched rows, not from the length of the id array.
      final List<NaxDeviceInfo> _result = new ArrayList<NaxDeviceInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NaxDeviceInfo _item_1;
        _item_1 = new NaxDeviceInfo();
        // Each matched row is mapped field by field exactly as in getAll. A change to the mapping
        // must be made in all three readers.
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item_1.model = null;
        } else {
          _item_1.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfIdentifier)) {
          _item_1.identifier = null;
        } else {
          _item_1.identifier = _cursor.getString(_cursorIndexOfIdentifier);
        }
        if (_cursor.isNull(_cursorIndexOfP2p)) {
          _item_1.p2p = null;
        } else {
          _item_1.p2p = _cursor.getInt(_cursorIndexOfP2p);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item_1.location = null;
        } else {
          _item_1.location = _cursor.getInt(_cursorIndexOfLocation);
        }
        // Flag read: first the raw integer or null, then any non-zero value becomes true. These
        // temporaries are numbered from _tmp_24 but pair up exactly as in getAll.
        final Integer _tmp_24;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayEnable)) {
          _tmp_24 = null;
        } else {
          _tmp_24 = _cursor.getInt(_cursorIndexOfIsAudioPlayEnable);
        }
        final Boolean _tmp_25;
        if (_tmp_24 == null) {
          _tmp_25 = null;
        } else {
          _tmp_25 = _tmp_24 != 0;
        }
        _item_1.isAudioPlayEnable = _tmp_25;
        final Integer _tmp_26;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayNow)) {
          _tmp_26 = null;
        } else {
          _tmp_26 = _cursor.getInt(_cursorIndexOfIsAudioPlayNow);
        }
        final Boolean _tmp_27;
        if (_tmp_26 == null) {
          _tmp_27 = null;
        } else {
          _tmp_27 = _tmp_26 != 0;
        }
        _item_1.isAudioPlayNow = _tmp_27;
        if (_cursor.isNull(_cursorIndexOfAudioPlayType)) {
          _item_1.audioPlayType = null;
        } else {
          _item_1.audioPlayType = _cursor.getInt(_cursorIndexOfAudioPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayChannel)) {
          _item_1.audioPlayChannel = null;
        } else {
          _item_1.audioPlayChannel = _cursor.getInt(_cursorIndexOfAudioPlayChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlaySampleRate)) {
          _item_1.audioPlaySampleRate = null;
        } else {
          _item_1.audioPlaySampleRate = _cursor.getInt(_cursorIndexOfAudioPlaySampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayBits)) {
          _item_1.audioPlayBits = null;
        } else {
          _item_1.audioPlayBits = _cursor.getInt(_cursorIndexOfAudioPlayBits);
        }
        final Integer _tmp_28;
        if (_cursor.isNull(_cursorIndexOfIsAudioSendEnable)) {
          _tmp_28 = null;
        } else {
          _tmp_28 = _cursor.getInt(_cursorIndexOfIsAudioSendEnable);
        }
        final Boolean _tmp_29;
        if (_tmp_28 == null) {
          _tmp_29 = null;
        } else {
          _tmp_29 = _tmp_28 != 0;
        }
        _item_1.isAudioSendEnable = _tmp_29;
        if (_cursor.isNull(_cursorIndexOfAudioSendType)) {
          _item_1.audioSendType = null;
        } else {
          _item_1.audioSendType = _cursor.getInt(_cursorIndexOfAudioSendType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendChannel)) {
          _item_1.audioSendChannel = null;
        } else {
          _item_1.audioSendChannel = _cursor.getInt(_cursorIndexOfAudioSendChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendSampleRate)) {
          _item_1.audioSendSampleRate = null;
        } else {
          _item_1.audioSendSampleRate = _cursor.getInt(_cursorIndexOfAudioSendSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendBits)) {
          _item_1.audioSendBits = null;
        } else {
          _item_1.audioSendBits = _cursor.getInt(_cursorIndexOfAudioSendBits);
        }
        final Integer _tmp_30;
        if (_cursor.isNull(_cursorIndexOfIsVideoPlayEnable)) {
          _tmp_30 = null;
        } else {
          _tmp_30 = _cursor.getInt(_cursorIndexOfIsVideoPlayEnable);
        }
        final Boolean _tmp_31;
        if (_tmp_30 == null) {
          _tmp_31 = null;
        } else {
          _tmp_31 = _tmp_30 != 0;
        }
        _item_1.isVideoPlayEnable = _tmp_31;
        if (_cursor.isNull(_cursorIndexOfVideoPlayType)) {
          _item_1.videoPlayType = null;
        } else {
          _item_1.videoPlayType = _cursor.getInt(_cursorIndexOfVideoPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayWidth)) {
          _item_1.videoPlayWidth = null;
        } else {
          _item_1.videoPlayWidth = _cursor.getInt(_cursorIndexOfVideoPlayWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayHeight)) {
          _item_1.videoPlayHeight = null;
        } else {
          _item_1.videoPlayHeight = _cursor.getInt(_cursorIndexOfVideoPlayHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayFps)) {
          _item_1.videoPlayFps = null;
        } else {
          _item_1.videoPlayFps = _cursor.getInt(_cursorIndexOfVideoPlayFps);
        }
        final Integer _tmp_32;
        if (_cursor.isNull(_cursorIndexOfIsVideoSendEnable)) {
          _tmp_32 = null;
        } else {
          _tmp_32 = _cursor.getInt(_cursorIndexOfIsVideoSendEnable);
        }
        final Boolean _tmp_33;
        if (_tmp_32 == null) {
          _tmp_33 = null;
        } else {
          _tmp_33 = _tmp_32 != 0;
        }
        _item_1.isVideoSendEnable = _tmp_33;
        if (_cursor.isNull(_cursorIndexOfVideoSendType)) {
          _item_1.videoSendType = null;
        } else {
          _item_1.videoSendType = _cursor.getInt(_cursorIndexOfVideoSendType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendWidth)) {
          _item_1.videoSendWidth = null;
        } else {
          _item_1.videoSendWidth = _cursor.getInt(_cursorIndexOfVideoSendWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendHeight)) {
          _item_1.videoSendHeight = null;
        } else {
          _item_1.videoSendHeight = _cursor.getInt(_cursorIndexOfVideoSendHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendFps)) {
          _item_1.videoSendFps = null;
        } else {
          _item_1.videoSendFps = _cursor.getInt(_cursorIndexOfVideoSendFps);
        }
        final Integer _tmp_34;
        if (_cursor.isNull(_cursorIndexOfAllowSdcardReview)) {
          _tmp_34 = null;
        } else {
          _tmp_34 = _cursor.getInt(_cursorIndexOfAllowSdcardReview);
        }
        final Boolean _tmp_35;
        if (_tmp_34 == null) {
          _tmp_35 = null;
        } else {
          _tmp_35 = _tmp_34 != 0;
        }
        _item_1.allowSdcardReview = _tmp_35;
        final Integer _tmp_36;
        if (_cursor.isNull(_cursorIndexOfAllowCloudReview)) {
          _tmp_36 = null;
        } else {
          _tmp_36 = _cursor.getInt(_cursorIndexOfAllowCloudReview);
        }
        final Boolean _tmp_37;
        if (_tmp_36 == null) {
          _tmp_37 = null;
        } else {
          _tmp_37 = _tmp_36 != 0;
        }
        _item_1.allowCloudReview = _tmp_37;
        final Integer _tmp_38;
        if (_cursor.isNull(_cursorIndexOfAudioRecordMute)) {
          _tmp_38 = null;
        } else {
          _tmp_38 = _cursor.getInt(_cursorIndexOfAudioRecordMute);
        }
        final Boolean _tmp_39;
        if (_tmp_38 == null) {
          _tmp_39 = null;
        } else {
          _tmp_39 = _tmp_38 != 0;
        }
        _item_1.audioRecordMute = _tmp_39;
        final Integer _tmp_40;
        if (_cursor.isNull(_cursorIndexOfIsPtzExist)) {
          _tmp_40 = null;
        } else {
          _tmp_40 = _cursor.getInt(_cursorIndexOfIsPtzExist);
        }
        final Boolean _tmp_41;
        if (_tmp_40 == null) {
          _tmp_41 = null;
        } else {
          _tmp_41 = _tmp_40 != 0;
        }
        _item_1.isPtzExist = _tmp_41;
        final Integer _tmp_42;
        if (_cursor.isNull(_cursorIndexOfIsFlipVEnable)) {
          _tmp_42 = null;
        } else {
          _tmp_42 = _cursor.getInt(_cursorIndexOfIsFlipVEnable);
        }
        final Boolean _tmp_43;
        if (_tmp_42 == null) {
          _tmp_43 = null;
        } else {
          _tmp_43 = _tmp_42 != 0;
        }
        // is_flip_v_enable feeds canBeFlippedVertical here too, keeping the field-to-column
        // pairing used in bind.
        _item_1.canBeFlippedVertical = _tmp_43;
        final Integer _tmp_44;
        if (_cursor.isNull(_cursorIndexOfIsFlipHEnable)) {
          _tmp_44 = null;
        } else {
          _tmp_44 = _cursor.getInt(_cursorIndexOfIsFlipHEnable);
        }
        final Boolean _tmp_45;
        if (_tmp_44 == null) {
          _tmp_45 = null;
        } else {
          _tmp_45 = _tmp_44 != 0;
        }
        _item_1.canBeFlippedHorizontal = _tmp_45;
        final Integer _tmp_46;
        if (_cursor.isNull(_cursorIndexOfIsMqttExist)) {
          _tmp_46 = null;
        } else {
          _tmp_46 = _cursor.getInt(_cursorIndexOfIsMqttExist);
        }
        final Boolean _tmp_47;
        if (_tmp_46 == null) {
          _tmp_47 = null;
        } else {
          _tmp_47 = _tmp_46 != 0;
        }
        _item_1.hasMQTT = _tmp_47;
        // Only fully mapped rows are added. An exception during mapping leaves the list
        // unreturned, and the finally block still closes the cursor.
        _result.add(_item_1);
      }
      // Returns the list, which is empty when no id matched.
      return _result;
    } finally {
      // Runs on success and on failure, so the cursor is never left open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose identifier matches the argument under SQL LIKE, or null when no
   * row matches. Because LIKE is used, % and _ in the argument act as wildcards, and ASCII letters
   * compare without regard to case under SQLite's default. For example, ab_1 also matches ABX1. If
   * several rows match, only the first one the cursor returns is mapped.
   */
  @Override
  public NaxDeviceInfo getByIdentifier(final String identifier) {
    // Same column set as getAll. The WHERE clause compares identifier with the bound pattern
    // instead of testing exact equality.
    final String _sql = "SELECT * FROM t_nax_dev_info WHERE identifier LIKE ?";
    // One bind argument, for the LIKE pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null identifier binds NULL. LIKE against NULL is never true, so the method then returns
    // null.
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identifier);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the single-argument query. The same name-based column mapping as the list queries
    // follows.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
      final int _cursorIndexOfP2p = CursorUtil.getColumnIndexOrThrow(_cursor, "p2p");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfIsAudioPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_enable");
      final int _cursorIndexOfIsAudioPlayNow = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_play_now");
      final int _cursorIndexOfAudioPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_type");
      final int _cursorIndexOfAudioPlayChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_channel");
      final int _cursorIndexOfAudioPlaySampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_sample_rate");
      final int _cursorIndexOfAudioPlayBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_play_bits");
      final int _cursorIndexOfIsAudioSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_send_enable");
      final int _cursorIndexOfAudioSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_type");
      final int _cursorIndexOfAudioSendChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_channel");
      final int _cursorIndexOfAudioSendSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_sample_rate");
      final int _cursorIndexOfAudioSendBits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_send_bits");
      final int _cursorIndexOfIsVideoPlayEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_play_enable");
      final int _cursorIndexOfVideoPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_type");
      final int _cursorIndexOfVideoPlayWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_width");
      final int _cursorIndexOfVideoPlayHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_height");
      final int _cursorIndexOfVideoPlayFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_play_fps");
      final int _cursorIndexOfIsVideoSendEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video_send_enable");
      final int _cursorIndexOfVideoSendType = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_type");
      final int _cursorIndexOfVideoSendWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_width");
      final int _cursorIndexOfVideoSendHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_height");
      final int _cursorIndexOfVideoSendFps = CursorUtil.getColumnIndexOrThrow(_cursor, "video_send_fps");
      final int _cursorIndexOfAllowSdcardReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_sdcard_review");
      final int _cursorIndexOfAllowCloudReview = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_cloud_review");
      final int _cursorIndexOfAudioRecordMute = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_record_mute");
      final int _cursorIndexOfIsPtzExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ptz_exist");
      final int _cursorIndexOfIsFlipVEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_v_enable");
      final int _cursorIndexOfIsFlipHEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_flip_h_enable");
      final int _cursorIndexOfIsMqttExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mqtt_exist");
      // Declared final and assigned on exactly one branch below, so every path sets it before the
      // return.
      final NaxDeviceInfo _result;
      // moveToFirst returns false on an empty result, which is the only case where this method
      // yields null. Extra matching rows are never read.
      if(_cursor.moveToFirst()) {
        _result = new NaxDeviceInfo();
        // The row is mapped field by field as in the two list queries, writing directly into
        // _result instead of a loop item.
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _result.model = null;
        } else {
          _result.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfIdentifier)) {
          _result.identifier = null;
        } else {
          _result.identifier = _cursor.getString(_cursorIndexOfIdentifier);
        }
        if (_cursor.isNull(_cursorIndexOfP2p)) {
          _result.p2p = null;
        } else {
          _result.p2p = _cursor.getInt(_cursorIndexOfP2p);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _result.location = null;
        } else {
          _result.location = _cursor.getInt(_cursorIndexOfLocation);
        }
        // Flag columns use the same two-step, null-preserving conversion; a stored 5 reads as true
        // and 0 as false.
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayEnable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsAudioPlayEnable);
        }
        final Boolean _tmp_1;
        if (_tmp == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _tmp != 0;
        }
        _result.isAudioPlayEnable = _tmp_1;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsAudioPlayNow)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsAudioPlayNow);
        }
        final Boolean _tmp_3;
        if (_tmp_2 == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _tmp_2 != 0;
        }
        _result.isAudioPlayNow = _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAudioPlayType)) {
          _result.audioPlayType = null;
        } else {
          _result.audioPlayType = _cursor.getInt(_cursorIndexOfAudioPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayChannel)) {
          _result.audioPlayChannel = null;
        } else {
          _result.audioPlayChannel = _cursor.getInt(_cursorIndexOfAudioPlayChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlaySampleRate)) {
          _result.audioPlaySampleRate = null;
        } else {
          _result.audioPlaySampleRate = _cursor.getInt(_cursorIndexOfAudioPlaySampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioPlayBits)) {
          _result.audioPlayBits = null;
        } else {
          _result.audioPlayBits = _cursor.getInt(_cursorIndexOfAudioPlayBits);
        }
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIsAudioSendEnable)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsAudioSendEnable);
        }
        final Boolean _tmp_5;
        if (_tmp_4 == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _tmp_4 != 0;
        }
        _result.isAudioSendEnable = _tmp_5;
        if (_cursor.isNull(_cursorIndexOfAudioSendType)) {
          _result.audioSendType = null;
        } else {
          _result.audioSendType = _cursor.getInt(_cursorIndexOfAudioSendType);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendChannel)) {
          _result.audioSendChannel = null;
        } else {
          _result.audioSendChannel = _cursor.getInt(_cursorIndexOfAudioSendChannel);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendSampleRate)) {
          _result.audioSendSampleRate = null;
        } else {
          _result.audioSendSampleRate = _cursor.getInt(_cursorIndexOfAudioSendSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfAudioSendBits)) {
          _result.audioSendBits = null;
        } else {
          _result.audioSendBits = _cursor.getInt(_cursorIndexOfAudioSendBits);
        }
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIsVideoPlayEnable)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIsVideoPlayEnable);
        }
        final Boolean _tmp_7;
        if (_tmp_6 == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _tmp_6 != 0;
        }
        _result.isVideoPlayEnable = _tmp_7;
        if (_cursor.isNull(_cursorIndexOfVideoPlayType)) {
          _result.videoPlayType = null;
        } else {
          _result.videoPlayType = _cursor.getInt(_cursorIndexOfVideoPlayType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayWidth)) {
          _result.videoPlayWidth = null;
        } else {
          _result.videoPlayWidth = _cursor.getInt(_cursorIndexOfVideoPlayWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayHeight)) {
          _result.videoPlayHeight = null;
        } else {
          _result.videoPlayHeight = _cursor.getInt(_cursorIndexOfVideoPlayHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoPlayFps)) {
          _result.videoPlayFps = null;
        } else {
          _result.videoPlayFps = _cursor.getInt(_cursorIndexOfVideoPlayFps);
        }
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfIsVideoSendEnable)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfIsVideoSendEnable);
        }
        final Boolean _tmp_9;
        if (_tmp_8 == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _tmp_8 != 0;
        }
        _result.isVideoSendEnable = _tmp_9;
        if (_cursor.isNull(_cursorIndexOfVideoSendType)) {
          _result.videoSendType = null;
        } else {
          _result.videoSendType = _cursor.getInt(_cursorIndexOfVideoSendType);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendWidth)) {
          _result.videoSendWidth = null;
        } else {
          _result.videoSendWidth = _cursor.getInt(_cursorIndexOfVideoSendWidth);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendHeight)) {
          _result.videoSendHeight = null;
        } else {
          _result.videoSendHeight = _cursor.getInt(_cursorIndexOfVideoSendHeight);
        }
        if (_cursor.isNull(_cursorIndexOfVideoSendFps)) {
          _result.videoSendFps = null;
        } else {
          _result.videoSendFps = _cursor.getInt(_cursorIndexOfVideoSendFps);
        }
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfAllowSdcardReview)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfAllowSdcardReview);
        }
        final Boolean _tmp_11;
        if (_tmp_10 == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _tmp_10 != 0;
        }
        _result.allowSdcardReview = _tmp_11;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAllowCloudReview)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfAllowCloudReview);
        }
        final Boolean _tmp_13;
        if (_tmp_12 == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _tmp_12 != 0;
        }
        _result.allowCloudReview = _tmp_13;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfAudioRecordMute)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfAudioRecordMute);
        }
        final Boolean _tmp_15;
        if (_tmp_14 == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _tmp_14 != 0;
        }
        _result.audioRecordMute = _tmp_15;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfIsPtzExist)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfIsPtzExist);
        }
        final Boolean _tmp_17;
        if (_tmp_16 == null) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _tmp_16 != 0;
        }
        _result.isPtzExist = _tmp_17;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfIsFlipVEnable)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfIsFlipVEnable);
        }
        final Boolean _tmp_19;
        if (_tmp_18 == null) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _tmp_18 != 0;
        }
        // is_flip_v_enable again feeds canBeFlippedVertical, and is_flip_h_enable below feeds
        // canBeFlippedHorizontal.
        _result.canBeFlippedVertical = _tmp_19;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfIsFlipHEnable)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfIsFlipHEnable);
        }
        final Boolean _tmp_21;
        if (_tmp_20 == null) {
          _tmp_21 = null;
        } else {
          _tmp_21 = _tmp_20 != 0;
        }
        _result.canBeFlippedHorizontal = _tmp_21;
        final Integer _tmp_22;
        if (_cursor.isNull(_cursorIndexOfIsMqttExist)) {
          _tmp_22 = null;
        } else {
          _tmp_22 = _cursor.getInt(_cursorIndexOfIsMqttExist);
        }
        final Boolean _tmp_23;
        if (_tmp_22 == null) {
          _tmp_23 = null;
        } else {
          _tmp_23 = _tmp_22 != 0;
        }
        // hasMQTT is the last field filled before the single object is returned.
        _result.hasMQTT = _tmp_23;
      } else {
        // No match: callers must handle a null result.
        _result = null;
      }
      // Returned from inside try, so the finally block closes the cursor first.
      return _result;
    } finally {
      // Closes the cursor whether mapping succeeded or threw.
      _cursor.close();
      // Returns the borrowed query object to its pool once the cursor is closed.
      _statement.release();
    }
  }

  /**
   * Reports that no type converters are needed. The Boolean flags are converted to and from
   * integers inline in this class, and every other field is a string or an integer. The returned
   * list is empty and immutable.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
