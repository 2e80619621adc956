/*
 * Implements the DAO by binding each AlbumRecord's fields to one prepared INSERT and running the
 * whole varargs batch in a single transaction. If any row fails, the transaction ends without
 * success and the rows inserted before it are rolled back.
 */
package com.syrerix.album;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for table t_album_record, as Room's compiler writes it.
 */
public final class AlbumRecordDao_Impl implements AlbumRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AlbumRecord> __insertionAdapterOfAlbumRecord;

  public AlbumRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbumRecord = new EntityInsertionAdapter<AlbumRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns one. A nonzero id is inserted
        // as given, and under OR ABORT a duplicate id aborts with a constraint error.
        return "INSERT OR ABORT INTO `t_album_record` (`id`,`isActive`,`fileType`,`duration`,`devId`,`fileName`,`extension`,`insertTimestamp`,`updateTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AlbumRecord value) {
        statement.bindLong(1, value.id);
        // Booleans are stored as 1 or 0 to fit the INTEGER NOT NULL column.
        statement.bindLong(2, value.isActive ? 1 : 0);
        statement.bindLong(3, value.fileType);
        statement.bindLong(4, value.duration);
        // A null string is bound as SQL NULL, which the TEXT columns allow.
        bindText(statement, 5, value.devId);
        bindText(statement, 6, value.fileName);
        bindText(statement, 7, value.extension);
        statement.bindLong(8, value.insertTimestamp);
        statement.bindLong(9, value.updateTimestamp);
      }
    };
  }

  private static void bindText(SupportSQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final AlbumRecord... albumRecords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlbumRecord.insert(albumRecords);
      // Only reached when every row was inserted. An exception skips this line, so endTransaction
      // rolls the batch back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
