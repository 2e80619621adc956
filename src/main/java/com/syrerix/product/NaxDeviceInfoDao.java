/*
 * Room data-access interface for t_nax_dev_info: list all rows or rows by id, insert rows, and
 * look up one row by identifier.
 */
package com.syrerix.product;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NaxDeviceInfoDao {
    @Query("SELECT * FROM t_nax_dev_info")
    List<NaxDeviceInfo> getAll();

    @Query("SELECT * FROM t_nax_dev_info WHERE id IN (:ids)")
    List<NaxDeviceInfo> loadAllByIds(Integer[] ids);

    @Insert
    void insertAll(NaxDeviceInfo... naxDeviceInfos);

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM t_nax_dev_info WHERE identifier = :identifier")
    NaxDeviceInfo getByIdentifier(String identifier);
}
