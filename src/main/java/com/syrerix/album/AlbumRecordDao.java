/*
 * Insert-only access to album records; each call writes all the rows it is given.
 */
package com.syrerix.album;

import androidx.room.Dao;
import androidx.room.Insert;

@Dao
public interface AlbumRecordDao {
    @Insert
    void insertAll(AlbumRecord... albumRecords);
}
