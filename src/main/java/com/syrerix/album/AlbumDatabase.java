/*
 * A Room database with the single table t_album_record at schema version 1, exposing one DAO.
 */
package com.syrerix.album;

import androidx.room.Database;
import androidx.room.RoomDatabase;

// 相册数据库
@Database(entities = {AlbumRecord.class}, version = 1)
public abstract class AlbumDatabase extends RoomDatabase {
    public abstract AlbumRecordDao getAlbumRecordDao();
}
