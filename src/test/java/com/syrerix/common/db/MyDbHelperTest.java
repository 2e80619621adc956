/*
 * Checks MyDbHelper's upsert keyed by device code and its upgrade path, against the database that
 * MyApp opens at start.
 */
package com.syrerix.common.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrerix.bean.DeviceListBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs with the manifest's application, MyApp, which opens the database at start.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDbHelperTest {

    @Test
    public void keepsOneRowPerDeviceCode() {
        DeviceListBean.DeviceDataBean device = new DeviceListBean.DeviceDataBean();
        device.setDevicesCode("5b0001");
        device.setDevicesName("Door");
        device.setDeleteFlag("0");
        MyDbHelper.insertOrUpdateIpc(device);
        device.setDevicesName("Hall");
        // The second insert uses the same code with a new name. One row must result, carrying the
        // latest name, "Hall".
        MyDbHelper.insertOrUpdateIpc(device);
        List<DeviceListBean.DeviceDataBean> list = MyDbHelper.getLanIpcList("0");
        assertEquals(1, list.size());
        assertEquals("Hall", list.get(0).getDevicesName());
    }

    @Test
    public void anUpgradeStartsTheTablesAfresh() {
        // This helper is made apart from the one MyApp opened, so its upgrade can be called
        // directly.
        MyDbHelper helper = new MyDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("insert into " + MyDbHelper.IPC_MESSAGE + " (devicesCode) values ('5b0001')");
        // After the 1 to 2 upgrade the table must still exist, since the query succeeds, but it
        // must hold no rows.
        helper.onUpgrade(db, 1, 2);
        try (Cursor cursor = db.query(MyDbHelper.IPC_MESSAGE, null, null, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
