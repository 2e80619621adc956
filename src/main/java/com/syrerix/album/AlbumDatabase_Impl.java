/*
 * Concrete Room database behind AlbumDatabase. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops, opens and validates the single t_album_record table, then builds the
 * platform open helper from Room's configuration. The identity hash given with the delegate is
 * compared against the one stored in room_master_table when the database opens. The DAO is created
 * lazily and shared, and both clearAllTables and the invalidation tracker cover only
 * t_album_record.
 */
package com.syrerix.album;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete album database, as Room's compiler writes it (the build runs no annotation processor): the
 * open helper, the schema check and the DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumDatabase_Impl extends AlbumDatabase {
  private volatile AlbumRecordDao _albumRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries schema version 1. A database found at another version goes through
    // migration, with onPreMigrate and onPostMigrate around it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns mirror AlbumRecord: int, boolean and long fields become INTEGER NOT NULL,
        // and String fields become nullable TEXT. Changing the entity means changing this
        // statement, onValidateSchema and the identity hash together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_album_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isActive` INTEGER NOT NULL, `fileType` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `devId` TEXT, `fileName` TEXT, `extension` TEXT, `insertTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single bookkeeping row, so running this again overwrites the
        // stored hash instead of adding a row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1d9d7156da29f33a403a44a88d7ba62')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the album table is dropped. room_master_table stays, and createAllTables overwrites
        // its row.
        _db.execSQL("DROP TABLE IF EXISTS `t_album_record`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database on RoomDatabase for later calls, then starts change tracking
        // for the table.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrating. This schema has no FTS tables, so there
        // are none to remove.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(9);
        // In each column, the boolean marks NOT NULL and the number is the primary-key position,
        // which is 1 only for id.
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("devId", new TableInfo.Column("devId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("insertTimestamp", new TableInfo.Column("insertTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("updateTimestamp", new TableInfo.Column("updateTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _info = new TableInfo("t_album_record", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "t_album_record");
        // Any difference in columns, types, nullability, keys or indices makes validation fail,
        // and the message carries both the expected and the found table descriptions.
        if (! _info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "t_album_record(com.syrerix.album.AlbumRecord).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a1d9d7156da29f33a403a44a88d7ba62", "a1d9d7156da29f33a403a44a88d7ba62");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean no shadow tables and no views, so only t_album_record is watched for
    // change notifications.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "t_album_record");
  }

  @Override
  public void clearAllTables() {
    // Room refuses this call on the main thread. The delete runs in one transaction, so either all
    // rows are removed or none.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `t_album_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, so its list is empty.
    _typeConvertersMap.put(AlbumRecordDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public AlbumRecordDao getAlbumRecordDao() {
    // Double-checked locking on the volatile field: once the DAO is set, the fast path skips the
    // lock, and the second check inside synchronized stops two threads from each creating a DAO.
    if (_albumRecordDao != null) {
      return _albumRecordDao;
    } else {
      synchronized(this) {
        if(_albumRecordDao == null) {
          _albumRecordDao = new AlbumRecordDao_Impl(this);
        }
        return _albumRecordDao;
      }
    }
  }
}
