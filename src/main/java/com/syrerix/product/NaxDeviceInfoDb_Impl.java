/*
 * Concrete Room database for NaxDeviceInfoDb. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates, drops, opens and validates the single t_nax_dev_info table at version 1, then
 * hands that callback to the configured SQLite open-helper factory. Room calls
 * createInvalidationTracker to watch that table, clearAllTables to wipe it, and
 * getNaxDeviceInfoDao to get one lazily built DAO per database instance. The CREATE TABLE text,
 * the validation column map and the annotated fields of NaxDeviceInfo describe the same schema.
 * They must change together, with the version raised, or opening an existing file fails
 * validation.
 */
package com.syrerix.product;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NaxDeviceInfoDb_Impl extends NaxDeviceInfoDb {
  // Volatile, so the double-checked lazy init in getNaxDeviceInfoDao publishes a fully constructed
  // DAO to other threads.
  private volatile NaxDeviceInfoDao _naxDeviceInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) fixes the schema version; the two strings after the delegate are the identity
    // and legacy hashes that RoomOpenHelper checks against room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except id is nullable, matching the boxed fields of NaxDeviceInfo, and
        // Booleans are stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_nax_dev_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `model` TEXT, `identifier` TEXT, `p2p` INTEGER, `location` INTEGER, `is_audio_play_enable` INTEGER, `is_audio_play_now` INTEGER, `audio_play_type` INTEGER, `audio_play_channel` INTEGER, `audio_play_sample_rate` INTEGER, `audio_play_bits` INTEGER, `is_audio_send_enable` INTEGER, `audio_send_type` INTEGER, `audio_send_channel` INTEGER, `audio_send_sample_rate` INTEGER, `audio_send_bits` INTEGER, `is_video_play_enable` INTEGER, `video_play_type` INTEGER, `video_play_width` INTEGER, `video_play_height` INTEGER, `video_play_fps` INTEGER, `is_video_send_enable` INTEGER, `video_send_type` INTEGER, `video_send_width` INTEGER, `video_send_height` INTEGER, `video_send_fps` INTEGER, `allow_sdcard_review` INTEGER, `allow_cloud_review` INTEGER, `audio_record_mute` INTEGER, `is_ptz_exist` INTEGER, `is_flip_v_enable` INTEGER, `is_flip_h_enable` INTEGER, `is_mqtt_exist` INTEGER)");
        // Room's bookkeeping table, which holds the identity hash that later opens compare with
        // the expected one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is the single slot Room reads; INSERT OR REPLACE keeps it to one row, and this
        // string equals the first hash passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c779b8a54b741feaac52f6d00ada5850')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: the table and all its rows are dropped, and
        // createAllTables recreates the table afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `t_nax_dev_info`");
        // mCallbacks may be null when no callback was registered, hence the same guard here and in
        // onCreate and onOpen.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection for RoomDatabase before change tracking and the user
        // callbacks run on it.
        mDatabase = _db;
        // Prepares change tracking on this connection so that observers of t_nax_dev_info are
        // notified after writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migration steps run; this schema declares
        // no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected schema of 33 columns, with the map sized to match. Each Column takes the name,
        // SQL type, not-null flag, primary-key position (0 means not in the key) and default
        // value.
        final HashMap<String, TableInfo.Column> _columnsTNaxDevInfo = new HashMap<String, TableInfo.Column>(33);
        // Only id is NOT NULL, and it sits at primary-key position 1.
        _columnsTNaxDevInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("model", new TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("identifier", new TableInfo.Column("identifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("p2p", new TableInfo.Column("p2p", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("location", new TableInfo.Column("location", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_audio_play_enable", new TableInfo.Column("is_audio_play_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_audio_play_now", new TableInfo.Column("is_audio_play_now", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_play_type", new TableInfo.Column("audio_play_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_play_channel", new TableInfo.Column("audio_play_channel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_play_sample_rate", new TableInfo.Column("audio_play_sample_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_play_bits", new TableInfo.Column("audio_play_bits", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_audio_send_enable", new TableInfo.Column("is_audio_send_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_send_type", new TableInfo.Column("audio_send_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_send_channel", new TableInfo.Column("audio_send_channel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_send_sample_rate", new TableInfo.Column("audio_send_sample_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_send_bits", new TableInfo.Column("audio_send_bits", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_video_play_enable", new TableInfo.Column("is_video_play_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_play_type", new TableInfo.Column("video_play_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_play_width", new TableInfo.Column("video_play_width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_play_height", new TableInfo.Column("video_play_height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_play_fps", new TableInfo.Column("video_play_fps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_video_send_enable", new TableInfo.Column("is_video_send_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_send_type", new TableInfo.Column("video_send_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_send_width", new TableInfo.Column("video_send_width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_send_height", new TableInfo.Column("video_send_height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("video_send_fps", new TableInfo.Column("video_send_fps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("allow_sdcard_review", new TableInfo.Column("allow_sdcard_review", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("allow_cloud_review", new TableInfo.Column("allow_cloud_review", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("audio_record_mute", new TableInfo.Column("audio_record_mute", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_ptz_exist", new TableInfo.Column("is_ptz_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_flip_v_enable", new TableInfo.Column("is_flip_v_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_flip_h_enable", new TableInfo.Column("is_flip_h_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTNaxDevInfo.put("is_mqtt_exist", new TableInfo.Column("is_mqtt_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty: the table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTNaxDevInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTNaxDevInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTNaxDevInfo = new TableInfo("t_nax_dev_info", _columnsTNaxDevInfo, _foreignKeysTNaxDevInfo, _indicesTNaxDevInfo);
        // Reads the table's actual columns, foreign keys and indices from the open database.
        final TableInfo _existingTNaxDevInfo = TableInfo.read(_db, "t_nax_dev_info");
        // Any difference in a column's type, nullability or key position fails validation; the
        // message shows both schemas, and RoomOpenHelper then rejects the open with an exception.
        if (! _infoTNaxDevInfo.equals(_existingTNaxDevInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "t_nax_dev_info(com.syrerix.product.NaxDeviceInfo).\n"
                  + " Expected:\n" + _infoTNaxDevInfo + "\n"
                  + " Found:\n" + _existingTNaxDevInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c779b8a54b741feaac52f6d00ada5850", "784a23368af13e17071ab27e6f392122");
    // The name comes from the builder; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The builder's factory builds the helper, and the delegate methods above run only when a
    // database is opened through it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so the tracker watches only t_nax_dev_info.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "t_nax_dev_info");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allowed main-thread queries, since the work
    // below blocks.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so it either removes every row or, on failure, none.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `t_nax_dev_info`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even when the delete failed; endTransaction then rolls back,
      // because setTransactionSuccessful was skipped.
      super.endTransaction();
      // A full WAL checkpoint writes pending pages into the main file so that the following VACUUM
      // can shrink it; the cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the converter classes that the DAO implementation reports, keyed by the DAO
    // interface.
    _typeConvertersMap.put(NaxDeviceInfoDao.class, NaxDeviceInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public NaxDeviceInfoDao getNaxDeviceInfoDao() {
    // Fast path without locking once the DAO exists.
    if (_naxDeviceInfoDao != null) {
      return _naxDeviceInfoDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here still create only one
        // NaxDeviceInfoDao_Impl.
        if(_naxDeviceInfoDao == null) {
          _naxDeviceInfoDao = new NaxDeviceInfoDao_Impl(this);
        }
        return _naxDeviceInfoDao;
      }
    }
  }
}
