/*
 * Room database holding only NaxDeviceInfo at schema version 1, and exposing its DAO.
 */
package com.syrerix.product;

import androidx.room.Database;
import androidx.room.RoomDatabase;

// 设备信息数据库
@Database(entities = {NaxDeviceInfo.class}, version = 1)
public abstract class NaxDeviceInfoDb extends RoomDatabase {
    public abstract NaxDeviceInfoDao getNaxDeviceInfoDao();
}
