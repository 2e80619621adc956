/*
 * Keeps a local SQLite cache of three kinds of records: device rows, album entries and Wi-Fi scan
 * results, each in its own table. All three tables are created together when the database is first
 * made, and dropped and rebuilt when the schema version rises. Writers follow one pattern: look
 * for an existing row by a key column, build ContentValues from a bean, then update if a row was
 * found and insert otherwise. Readers run a query with a fixed column list and pass the cursor to
 * a private parse method that reads columns by position, so each projection and its parser must
 * list columns in the same order. The static methods use the database from MyApp.getDbs() rather
 * than this helper instance, and most failures are swallowed, leaving null or no change.
 */
package com.syrerix.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrerix.base.MyApp;
import com.syrerix.bean.AlbumBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.WifiScanBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework opens syrerix.db at VERSION, calling onCreate on first open and onUpgrade when
 * VERSION is higher than the version stored in the file.
 */
public class MyDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes onUpgrade drop all three tables and recreate them empty, so every
     * cached row is lost on a schema change.
     */
    public static final int VERSION = 1;
    public static final String DBNAME = "syrerix.db";
    public static final String IPC_MESSAGE = "ipc_message";
    public static final String ALBUM_MESSAGE = "album_message";
    public static final String WIFI_MESSAGE = "wifi_message";
    /**
     * Set by the constructor and read only by delTable, so it stays null until a MyDbHelper has
     * been constructed at least once.
     */
    private static Context _context;

    public MyDbHelper(Context context) {
        super(context, DBNAME, null, VERSION);
        // Keeping the application context stops the static field from pinning a shorter-lived
        // context passed in by a caller.
        _context = context.getApplicationContext();
    }

    /**
     * Every column except the autoincrement id has text affinity, so numeric values such as
     * battery, type and level are stored as text and converted back when read.
     */
    private void createTable(SQLiteDatabase db) {
        // devicesCode is the key that insertOrUpdateIpc and delIpcByid match on; it has no unique
        // constraint, so one row per code is kept only by the query-then-write step in
        // insertOrUpdateIpc.
        String sql1 = "create table " + IPC_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "devicesType text," +
                "devicesIp text," +
                "devicesCode text," +
                "lastConnTime text," +
                "lon text," +
                "remark text," +
                "isOnline text," +
                "battery text," +
                "devicesState text," +
                "devicesManageId text," +
                "deleteFlag text," +
                "createTime text," +
                "bindTime text," +
                "serverType text," +
                "devicesName text," +
                "devId text," +
                "devicesImg text," +
                "devicesBatch text," +
                "serverInfo text," +
                "mirrorFlip text," +
                "speedGrade text," +
                "irLed text," +
                "instLed text," +
                "moveAlert text," +
                "moveGrade text" +
                ")";
        db.execSQL(sql1);
        // The table holds both dev_id and devid: writers fill devid from the bean's getId. Lookups
        // match dev_id with type or file_name, while getAlbumImg filters on devid.
        String sql2 = "create table " + ALBUM_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "coverPath text," +
                "dev_id text," +
                "file_name text," +
                "file_type text," +
                "devid text," +
                "insert_timestamp text," +
                "type text" +
                ")";
        db.execSQL(sql2);
        // Rows are looked up and replaced by ssid alone, so a second network with the same ssid
        // and a different bssid overwrites the first.
        String sql3 = "create table " + WIFI_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "ssid text," +
                "bssid text," +
                "level text," +
                "frequency text," +
                "capabilities text" +
                ")";
        db.execSQL(sql3);
    }

    /**
     * Deletes the database file through the stored context, then, if a handle is given, runs the
     * same three create statements on it. It reads _context, so a helper must have been
     * constructed before this is called.
     */
    private static void delTable(SQLiteDatabase db){
        _context.deleteDatabase(DBNAME);
        if (null == db){
            return;
        }
        db.execSQL("create table " + IPC_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "devicesType text," +
                "devicesIp text," +
                "devicesCode text," +
                "lastConnTime text," +
                "lon text," +
                "remark text," +
                "isOnline text," +
                "battery text," +
                "devicesState text," +
                "devicesManageId text," +
                "deleteFlag text," +
                "createTime text," +
                "bindTime text," +
                "serverType text," +
                "devicesName text," +
                "devId text," +
                "devicesImg text," +
                "devicesBatch text," +
                "serverInfo text," +
                "mirrorFlip text," +
                "speedGrade text," +
                "irLed text," +
                "instLed text," +
                "moveAlert text," +
                "moveGrade text" +
                ")");
        db.execSQL("create table " + ALBUM_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "coverPath text," +
                "dev_id text," +
                "file_name text," +
                "file_type text," +
                "devid text," +
                "insert_timestamp text," +
                "type text" +
                ")");
        db.execSQL("create table " + WIFI_MESSAGE + "(" +
                "id integer primary key autoincrement," +
                "ssid text," +
                "bssid text," +
                "level text," +
                "frequency text," +
                "capabilities text" +
                ")");
    }

    /**
     * Creates only the Wi-Fi table and ignores any error, so a call when the table already exists,
     * or with a null db, has no visible effect.
     */
    private static void createWifiTable(SQLiteDatabase db){
        try {
            db.execSQL("create table " + WIFI_MESSAGE + "(" +
                    "id integer primary key autoincrement," +
                    "ssid text," +
                    "bssid text," +
                    "level text," +
                    "frequency text," +
                    "capabilities text" +
                    ")");
        }catch (Exception e){
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the file has no database yet; later opens skip it.
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops use "if exists" so a table missing from the old file does not stop the
        // rebuild; createTable then makes all three tables fresh.
        if (newVersion > oldVersion) {
            db.execSQL("drop table if exists " + IPC_MESSAGE);
            db.execSQL("drop table if exists " + ALBUM_MESSAGE);
            db.execSQL("drop table if exists " + WIFI_MESSAGE);
            createTable(db);
        }
    }

    /**
     * Upserts one device keyed by devicesCode. It returns at once for a null bean or a null code,
     * and any exception from the query, JSON conversion or write is swallowed, so the row may
     * simply not be stored.
     */
    public static void insertOrUpdateIpc(DeviceListBean.DeviceDataBean result) {
        if (result == null || result.getDevicesCode() == null)
            return;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = MyApp.getDbs();
            // Only the number of matching rows is used, so the projection holds just the key
            // column.
            cursor = db.query(IPC_MESSAGE,
                    new String[]{"devicesCode"},
                    "devicesCode=?",
                    new String[]{result.getDevicesCode()},
                    null, null, null, null);
            ContentValues values = new ContentValues();
            values.put("devicesType", result.getDevicesType());
            values.put("devicesIp", result.getDevicesIp());
            values.put("devicesCode", result.getDevicesCode());
            values.put("lastConnTime", result.getLastConnTime());
            values.put("lon", result.getLon());
            values.put("remark", result.getRemark());
            values.put("isOnline", result.getIsOnline());
            values.put("battery", result.getBattery());
            values.put("devicesState", result.getDevicesStates());
            values.put("devicesManageId", result.getDevicesManageId());
            values.put("deleteFlag", result.getDeleteFlag());
            values.put("createTime", result.getCreateTime());
            values.put("bindTime", result.getBindTime());
            values.put("serverType", result.getServerType());
            values.put("devicesName", result.getDevicesName());
            // The bean's id is stored under devId, which parseDeviceList reads back into setId.
            values.put("devId", result.getId());
            values.put("devicesImg", result.getDevicesImg());
            values.put("devicesBatch", result.getDevicesBatch());
            // The nested server info object is stored as JSON text; parseDeviceList turns it back
            // into a ServerInfoBean with Gson.
            values.put("serverInfo", new Gson().toJson(result.getServerInfo(), DeviceListBean.DeviceDataBean.ServerInfoBean.class));
            // mirrorFlip, speedGrade, irLed, instLed, moveAlert and moveGrade are written here but
            // getLanIpcList does not select them, so beans it returns leave these fields unset.
            values.put("mirrorFlip", result.getMirrorFlip());
            values.put("speedGrade", result.getSpeedGrade());
            values.put("irLed", result.getIrLed());
            values.put("instLed", result.getLedEI());
            values.put("moveAlert", result.getMoveAlert());
            values.put("moveGrade", result.getMoveGrade());
            // Update touches every row with the code, otherwise one row is inserted; for example,
            // two calls with code "A" leave one row holding the second call's values.
            if (cursor.getCount() > 0) {
                db.update(IPC_MESSAGE, values, "devicesCode= ?", new String[]{result.getDevicesCode()});
            } else {
                db.insert(IPC_MESSAGE, null, values);
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path, including after a swallowed exception, once it
            // has been opened.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Upserts one album entry keyed by dev_id together with the bean's own getType value. A null
     * bean or null dev_id returns without touching the database, and exceptions are swallowed.
     */
    public static void insertOrUpdateAlbum(AlbumBean result, int type) {
        if (result == null || result.getDev_id() == null)
            return;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = MyApp.getDbs();
            cursor = db.query(ALBUM_MESSAGE,
                    new String[]{"dev_id"},
                    "dev_id=? and type=?",
                    new String[]{result.getDev_id(), String.valueOf(result.getType())},
                    null, null, null, null);
            ContentValues values = new ContentValues();
            values.put("coverPath", result.getCoverPath());
            values.put("dev_id", result.getDev_id());
            values.put("file_name", result.getFile_name());
            values.put("file_type", result.getFile_type());
            values.put("devid", result.getId());
            values.put("insert_timestamp", result.getInsert_timestamp());
            values.put("type", result.getType());
            // Every row with the same dev_id and type is overwritten, so each device keeps at most
            // one album entry per type when written only through this method.
            if (cursor.getCount() > 0) {
                db.update(ALBUM_MESSAGE, values, "dev_id=? and type=?", new String[]{result.getDev_id(), String.valueOf(result.getType())});
            } else {
                db.insert(ALBUM_MESSAGE, null, values);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns devices whose deleteFlag equals the argument, or null when no row matches or any row
     * fails to parse. The column order here must match the indexes in parseDeviceList, where
     * bindTime is read last at index 18.
     */
    public static List<DeviceListBean.DeviceDataBean> getLanIpcList(String deleteFlag) {
        SQLiteDatabase db = MyApp.getDbs();
        return parseDeviceList(db.query(IPC_MESSAGE,
                new String[]{"devicesType", "devicesIp", "devicesCode", "lastConnTime", "lon", "remark", "isOnline", "battery", "devicesState",
                        "devicesManageId", "deleteFlag", "createTime", "serverType", "devicesName", "devId", "devicesImg", "devicesBatch",
                        "serverInfo", "bindTime"}, "deleteFlag=?", new String[]{deleteFlag}, null, null, null, null));
    }

    /**
     * Builds the filter from devId: an empty or null devId drops the devid condition. For example,
     * devId "" with type "1" and picOrVideo "a.jpg" queries "file_type=? and file_name=?" with
     * ["1", "a.jpg"]. The result is null when nothing matches, when a row fails to parse or when
     * the query throws.
     */
    public static List<AlbumBean> getAlbumImg(String devId, String type, String picOrVideo) {
        String sql;
        if (TextUtils.isEmpty(devId)){
            sql = "file_type=? and file_name=?";
        }else {
            sql = "devid=? and file_type=? and file_name=?";
        }
        String[] args;
        // The argument array must pair one value with each placeholder chosen above, in the same
        // order, so both branches test the same condition.
        if (TextUtils.isEmpty(devId)){
            args = new String[]{type, picOrVideo};
        }else {
            args = new String[]{devId, type, picOrVideo};
        }
        try (SQLiteDatabase db = MyApp.getDbs()) {
            return parseAlbum(db.query(ALBUM_MESSAGE,
                    new String[]{"coverPath", "dev_id", "file_name", "file_type", "devid", "insert_timestamp", "type"}, sql, args, null, null, null, null));
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Renames entries by rewriting file_name on rows matching both dev_id and the old name; unlike
     * the other accessors it is an instance method. Errors are swallowed.
     */
    public void UpdateAlbumName(String devId, String oldName, String newName){
        try (SQLiteDatabase db = MyApp.getDbs()) {
            ContentValues cv = new ContentValues();
            cv.put("file_name", newName);
            db.update(ALBUM_MESSAGE, cv, "dev_id=? AND file_name=?", new String[]{devId, oldName});
        }catch (Exception e){

        }
    }

    /**
     * Removes every device row whose devicesCode equals the given value; a value that matches
     * nothing deletes no rows.
     */
    public static void delIpcByid(String id){
        try (SQLiteDatabase db = MyApp.getDbs()) {
            db.delete(IPC_MESSAGE, "devicesCode=?", new String[]{id});
        }catch (Exception e){

        }
    }

    /**
     * Upserts one scan result keyed by ssid. It returns at once for a null bean or ssid, and on
     * any failure it tries to create the Wi-Fi table; the record passed in is not written again in
     * that case.
     */
    public static void insertOrUpdateWiFi(WifiScanBean result) {
        if (result == null || result.getSsid() == null)
            return;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = MyApp.getDbs();
            cursor = db.query(WIFI_MESSAGE,
                    new String[]{"ssid"},
                    "ssid=?",
                    new String[]{result.getSsid()},
                    null, null, null, null);
            ContentValues values = new ContentValues();
            values.put("ssid", result.getSsid());
            values.put("bssid", result.getBSSID());
            values.put("level", result.getLevel());
            values.put("frequency", result.getFrequency());
            values.put("capabilities", result.getCapabilities());
            // A count of zero means no row with this ssid, so a new row is inserted; otherwise
            // every matching row is updated.
            if (cursor.getCount() <= 0) {
                db.insert(WIFI_MESSAGE, null, values);
            } else {
                db.update(WIFI_MESSAGE, values, "ssid= ?", new String[]{result.getSsid()});
            }
        } catch (Exception e) {
            // the wifi table may be missing in older databases
            createWifiTable(db);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the cover of the newest entry for the device and type, using insert_timestamp DESC
     * with limit "1". Because the column is text, the sort compares strings, so "9" ranks above
     * "10". Returns null when there is no match or on any error.
     */
    public static AlbumBean getAlbumPath(String devId, int type) {
        try (SQLiteDatabase db = MyApp.getDbs()) {
            return parseAlbumPath(db.query(ALBUM_MESSAGE,
                    new String[]{"coverPath", "dev_id"}, "dev_id=? and type = ?",
                    new String[]{devId, String.valueOf(type)}, null, null, "insert_timestamp DESC", "1"));
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Same lookup matched on file_name instead of type; it has no catch, so an exception from the
     * query reaches the caller, while parse errors still give null.
     */
    public static AlbumBean getAlbumPath(String devId, String fileName) {
        SQLiteDatabase db = MyApp.getDbs();
        return parseAlbumPath(db.query(ALBUM_MESSAGE,
                new String[]{"coverPath", "dev_id"}, "dev_id=? and file_name = ?",
                new String[]{devId, fileName}, null, null, "insert_timestamp DESC", "1"));
    }

    /**
     * Looks up the cached scan result for one ssid. It returns null when nothing matches or on
     * failure, and a failure triggers creation of the Wi-Fi table.
     */
    public static WifiScanBean getScanResult(String ssid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = MyApp.getDbs();
            cursor = db.query(WIFI_MESSAGE,
                    new String[]{"ssid", "bssid", "level", "frequency", "capabilities"},
                    "ssid=?",
                    new String[]{ssid}, null, null, null, null);
            // parseScanResult closes the cursor itself, so the finally block below finds it closed
            // and skips closing it again.
            return parseScanResult(cursor);
        } catch (Exception e) {
            // the wifi table may be missing in older databases
            createWifiTable(db);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }


    /**
     * Fills a single bean and overwrites it for each row, so with several rows for one ssid the
     * last row's values are returned. getInt lets SQLite convert the stored text of level and
     * frequency to integers.
     */
    private static WifiScanBean parseScanResult(Cursor cursor){
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            WifiScanBean wifiScanBean = new WifiScanBean();
            while (cursor.moveToNext()) {
                String ssid = cursor.getString(0);
                String bssid = cursor.getString(1);
                int level = cursor.getInt(2);
                int frequency = cursor.getInt(3);
                String capabilities = cursor.getString(4);
                wifiScanBean.setSsid(ssid);
                wifiScanBean.setBSSID(bssid);
                wifiScanBean.setLevel(level);
                wifiScanBean.setCapabilities(capabilities);
                wifiScanBean.setFrequency(frequency);
            }
            return wifiScanBean;
        }catch (Exception e){
            return null;
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }catch (Exception e){

                }
            }
        }
    }
    /**
     * Builds one AlbumBean per row. file_type and type go through Integer.parseInt, so a null or
     * non-numeric value in any row throws, and the whole result becomes null rather than a partial
     * list.
     */
    private static List<AlbumBean> parseAlbum(Cursor cursor){
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            List<AlbumBean> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                String coverPath = cursor.getString(0);
                String dev_id = cursor.getString(1);
                String file_name = cursor.getString(2);
                String file_type = cursor.getString(3);
                String devid = cursor.getString(4);
                String insert_timestamp = cursor.getString(5);
                String type = cursor.getString(6);
                AlbumBean albumBean = new AlbumBean();
                albumBean.setCoverPath(coverPath);
                albumBean.setDev_id(dev_id);
                albumBean.setFile_name(file_name);
                albumBean.setInsert_timestamp(insert_timestamp);
                albumBean.setFile_type(Integer.parseInt(file_type));
                albumBean.setId(devid);
                albumBean.setType(Integer.parseInt(type));
                result.add(albumBean);
            }
            return result;
        }catch (Exception e){
            return null;
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Only coverPath and dev_id are filled; the callers limit the query to one row, so the loop
     * runs at most once for them.
     */
    private static AlbumBean parseAlbumPath(Cursor cursor){
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            AlbumBean albumBean = new AlbumBean();
            while (cursor.moveToNext()) {
                String coverPath = cursor.getString(0);
                String dev_id = cursor.getString(1);
                albumBean.setCoverPath(coverPath);
                albumBean.setDev_id(dev_id);
            }
            return albumBean;
        }catch (Exception e){
            return null;
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Maps each row by column index to a DeviceDataBean. battery goes through Integer.parseInt, so
     * a null or non-numeric battery in any row makes the method return null for the whole list.
     */
    private static List<DeviceListBean.DeviceDataBean> parseDeviceList(Cursor cursor) {
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            List<DeviceListBean.DeviceDataBean> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                String devicesType = cursor.getString(0);
                String devicesIp = cursor.getString(1);
                String devicesCode = cursor.getString(2);
                String lastConnTime = cursor.getString(3);
                String lon = cursor.getString(4);
                String remark = cursor.getString(5);
                String isOnline = cursor.getString(6);
                String battery = cursor.getString(7);
                String devicesState = cursor.getString(8);
                String devicesManageId = cursor.getString(9);
                String deleteFlag = cursor.getString(10);
                String createTime = cursor.getString(11);
                String serverType = cursor.getString(12);
                String devicesName = cursor.getString(13);
                String devId = cursor.getString(14);
                String devicesImg = cursor.getString(15);
                String devicesBatch = cursor.getString(16);
                String serverInfo = cursor.getString(17);
                String bindTime = cursor.getString(18);
                DeviceListBean.DeviceDataBean deviceDataBean = new DeviceListBean.DeviceDataBean();
                deviceDataBean.setDevicesType(devicesType);
                deviceDataBean.setDevicesIp(devicesIp);
                deviceDataBean.setDevicesCode(devicesCode);
                deviceDataBean.setLastConnTime(lastConnTime);
                deviceDataBean.setLon(lon);
                deviceDataBean.setRemark(remark);
                deviceDataBean.setIsOnline(isOnline);
                deviceDataBean.setBattery(Integer.parseInt(battery));
                deviceDataBean.setDevicesStates(devicesState);
                deviceDataBean.setDevicesManageId(devicesManageId);
                deviceDataBean.setDeleteFlag(deleteFlag);
                deviceDataBean.setCreateTime(createTime);
                deviceDataBean.setServerType(serverType);
                deviceDataBean.setDevicesName(devicesName);
                deviceDataBean.setId(devId);
                deviceDataBean.setDevicesImg(devicesImg);
                deviceDataBean.setDevicesBatch(devicesBatch);
                // The TypeToken gives Gson the target type, so the stored JSON text becomes a
                // ServerInfoBean again.
                deviceDataBean.setServerInfo(new Gson().fromJson(serverInfo, new TypeToken<DeviceListBean.DeviceDataBean.ServerInfoBean>() {
                }.getType()));
                deviceDataBean.setBindTime(bindTime);
                result.add(deviceDataBean);
            }
            return result;
        }catch (Exception e){
            return null;
        }finally {
            // The cursor is closed on every exit, including the empty and error returns, so
            // callers must not use it after the parse.
            if (cursor != null) {
                try {
                    cursor.close();
                }catch (Exception e){

                }
            }
        }
    }
}
