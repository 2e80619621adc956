/*
 * Moves album files out of a SQLite database and folder tree found in an external app directory.
 * queryAlbumTable opens the database read-only, turns each t_album_record row into an AlbumBean
 * and starts one worker thread. On that thread copyUniAlbumFile walks the list by index: image
 * rows are re-saved through FileTools, video rows are copied into Config.VideoSavePath with their
 * thumbnail, and inactive rows have their source file deleted. After the last row it deletes the
 * database file, sets canCopied back to true and notifies the listener. DB_PATH, myDb,
 * albumBeanList, thread, canCopied and copyFileName are shared instance state across these steps.
 */
package com.syrerix.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.syrerix.bean.AlbumBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.FileTools;
import com.syrerix.common.util.ShareUtil;
import com.syrerix.common.util.SharedPreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UniDbHelper extends SQLiteOpenHelper {

    private Context context;
    private final int DB_VERSION = 1;
    private static final String DB_NAME = "album.db";
    /**
     * Default location only; getExternalDirUniPath replaces it before each query whenever the
     * external files directory is available.
     */
    private String DB_PATH = "/storage/emulated/0/Android/data/com.syrerix.v720/apps/__UNI__B0F6577/doc/";

    /**
     * When initDB finds no usable file at DB_PATH, getReadableDatabase makes SQLiteOpenHelper
     * create or open album.db in the app's own database directory, which runs onCreate on first
     * creation.
     */
    public void createDataBase() throws IOException {
        /**
         * 判断数据库是否存在，不存在，则创建该数据库
         */
        boolean dbExist = initDB();
        if (!dbExist) {
            this.getReadableDatabase();
        }
    }

    private SQLiteDatabase myDb;
    private boolean isExistsDb = false;

    /**
     * The name, factory and version arguments are ignored; the helper is always album.db, version
     * 1, with no cursor factory.
     */
    public UniDbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Only keeps the handle; no tables are created here.
        myDb = sqLiteDatabase;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}


    /**
     * Returns true only when the file at DB_PATH + DB_NAME exists, is non-empty and myDb ends up
     * non-null; a handle already open on that same path is reused instead of reopened.
     */
    public boolean initDB() {
        //数据库文件地址
        String myPath= DB_PATH + DB_NAME;
        File f = new File(myPath);
        boolean isDbExist = f.exists() && f.length() > 0;
        if(isDbExist) {
            if(myDb != null && myPath.equals(myDb.getPath())) {
                return true;
            }
            try {
                // 读取数据库文件的方法
                myDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            } catch(Exception ex) {
                // An open failure is only logged, so the return value then depends on whatever
                // myDb already held.
                Log.i(TAG, "数据库不存在：" + ex.getMessage());
            }
            Log.i(TAG, "数据库<" + DB_NAME + ">" + (myDb != null));
            if(myDb != null) return true;
            else return false;
        }
        Log.i(TAG, "数据库文件不存在<" + DB_NAME + ">" + (myDb != null));
        return false;
    }

    private final String T_ALBUM_RECORD = "t_album_record";

    private String TAG = UniDbHelper.class.getSimpleName();

    public void queryAlbumTable() {
        //查询数据库
        if (thread != null && thread.isAlive()) return;
        getExternalDirUniPath();
        initDB();
        if (myDb == null) return;
        Cursor cursor = null;
        try{
            // An empty column array and empty selection make SQLiteDatabase read every column of
            // every row, so the indexes 0 to 10 below depend on the table's column order.
            cursor = myDb.query(T_ALBUM_RECORD, new String[]{},
                    "", new String[]{},
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                // The list is created only when null and never cleared, so rows read by an earlier
                // call stay in it.
                if (albumBeanList == null) {
                    albumBeanList = new ArrayList<>();
                }
                while(cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String activation = cursor.getString(1);
                    String dev_id = cursor.getString(2);
                    String file_type = cursor.getString(3);
                    String type = cursor.getString(4);
                    String duration = cursor.getString(5);
                    String file_name = cursor.getString(6);
                    String p_path = cursor.getString(7);
                    String extension = cursor.getString(8);
                    String insert_timestamp = cursor.getString(9);
                    String update_timestamp = cursor.getString(10);
                    AlbumBean albumBean = new AlbumBean();
                    // A null or non-numeric activation, duration, file_type or type makes parseInt
                    // throw; the catch below logs it and the thread is never started.
                    albumBean.setActivation(Integer.parseInt(activation));
                    // Cover path and path are both taken from column 7.
                    albumBean.setCoverPath(p_path);
                    albumBean.setDev_id(dev_id);
                    albumBean.setExtension(extension);
                    albumBean.setFile_name(file_name);
                    albumBean.setInsert_timestamp(insert_timestamp);
                    albumBean.setUpdate_timestamp(update_timestamp);
                    albumBean.setPath(p_path);
                    albumBean.setDuration(Integer.parseInt(duration));
                    albumBean.setFile_type(Integer.parseInt(file_type));
                    albumBean.setId(id);
                    albumBean.setType(Integer.parseInt(type));
                    albumBeanList.add(albumBean);
                }
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("--------------album.db", "db... :" + albumBeanList.size());
                        canCopied = false;
                        copyUniAlbumFile(albumBeanList, 0);
                    }
                });
                // Set before start so getCanCopied reports busy as soon as this method returns.
                canCopied = false;
                thread.start();
            }
            // Closed after reading; the finally block repeats the close for the exception path.
            if(myDb != null) {
                myDb.close();
                myDb = null;
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (myDb != null) {
                myDb.close();
                myDb = null;
            }
        }
    }

    private List<AlbumBean> albumBeanList;
    private UniDbListener listener;

    /**
     * copyUniAlbumFile passes Boolean true to onCopied once the walk reaches the end of the list.
     */
    public interface UniDbListener<T> {
        void onCopied(T copied);
    }

    public void setUniDbListener(UniDbListener listener) {
        this.listener = listener;
    }

    /**
     * Volatile because the worker thread writes it while other threads read it through
     * getCanCopied.
     */
    private volatile boolean canCopied = true;

    public boolean getCanCopied() {
        return canCopied;
    }

    /**
     * Each handler calls back here with index + 1, so the walk is recursive and its stack depth
     * grows with the list. For three rows it visits 0, 1 and 2, and at index 3 == size it
     * finishes.
     */
    private void copyUniAlbumFile(List<AlbumBean> albumBeanList, int index) {
        if ((albumBeanList == null || albumBeanList.isEmpty()) || albumBeanList.size() == index) {
            canCopied = true;
            deleteUniDbFile();
            if (albumBeanList.size() == index && listener != null)
                listener.onCopied(true);
            // This runs on the worker thread itself, so the interrupt only sets that thread's
            // interrupted flag.
            if (thread != null) thread.interrupt();
            return;
        }
        // Rows with activation 1 are copied by file_type (1 image, 2 video, anything else
        // skipped). For other rows the matching source file is deleted.
        if (albumBeanList.get(index).getActivation() == 1) {
            if (albumBeanList.get(index).getFile_type() == 1) {
                copyImageFile(albumBeanList.get(index), index);
            } else if (albumBeanList.get(index).getFile_type() == 2) {
                copyVideoFile(albumBeanList.get(index), index);
            } else {
                copyUniAlbumFile(this.albumBeanList, index + 1);
            }
        } else {
            if (albumBeanList.get(index).getFile_type() == 1) {
                File file = new File(DB_PATH + "/album/" + albumBeanList.get(index).getFile_name() + albumBeanList.get(index).getExtension());
                if (file.exists()) deleteFile(file);
            } else if (albumBeanList.get(index).getFile_type() == 2) {
                File file = new File(DB_PATH + "/video/" + albumBeanList.get(index).getFile_name() + albumBeanList.get(index).getExtension());
                if (file.exists()) deleteFile(file);
            }
            copyUniAlbumFile(this.albumBeanList, index + 1);
        }
    }

    private Thread thread;

    /**
     * If the source image exists, is non-empty and is a regular file, it is saved unless
     * MyDbHelper already returns a record for the stored user id, type "1" and the target name.
     * The source is deleted in both cases.
     */
    private void copyImageFile(AlbumBean albumBean, int index) {
        String fileName = getCopyFileName(albumBean);
        File file = new File(DB_PATH + "/album/" + albumBean.getFile_name() + albumBean.getExtension());
        if (file.exists() && file.length() > 0 && file.isFile()) {
            List<AlbumBean> device_album_img = MyDbHelper.getAlbumImg(SharedPreUtil.getString("userid", ""), "1", fileName);
            if (device_album_img == null || device_album_img.isEmpty()) {
                String img64 = ShareUtil.encodeImageToBase64(file);
                FileTools.savePic(context, img64, fileName);
            }
            deleteFile(file);
        }
        copyUniAlbumFile(albumBeanList, index + 1);
    }

    private String copyFileName;

    /**
     * Copies only when the destination is missing or empty, so a video already present is left
     * alone and its source stays in place.
     */
    private void copyVideoFile(AlbumBean albumBean, int index) {
        String fileName = getCopyFileName(albumBean);
        String newFilePath = Config.VideoSavePath + fileName;
        File file = new File(DB_PATH + "/video/" + albumBean.getFile_name() + albumBean.getExtension());
        File newfile = new File(newFilePath);
        File parentDir = newfile.getParentFile();
        if(!parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (file.exists() && (file.length() > 0 && file.isFile() && (!newfile.exists() || newfile.length() <= 0))) {
            // copyFileName was set by getCopyFileName just above; it is the target name without
            // its extension.
            insertVideoCover(copyFileName, albumBean);
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try{
                inputStream = new FileInputStream(file);
                outputStream = new FileOutputStream(newfile);
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, bytesRead);
                }
                // The source is removed only after the whole stream was copied; an exception
                // leaves it in place.
                deleteFile(file);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e.getMessage());
            }finally {
                try {
                    if(inputStream!=null)inputStream.close();
                    if(outputStream!=null)outputStream.close();
                } catch (Exception e) {
                    // A close failure is rethrown, which ends the walk on the worker thread
                    // without notifying the listener.
                    throw new RuntimeException(e);
                }
            }
        }
        copyUniAlbumFile(albumBeanList, index + 1);
    }


    /**
     * Strips '-', ':' and ' ' from the insert timestamp and prepends it to file_name. For "11-22
     * 33:44", "a" and ".jpg", copyFileName becomes "11223344a" and the result is "11223344a.jpg".
     * Without a timestamp the plain file_name is used.
     */
    private String getCopyFileName(AlbumBean albumBean) {
        copyFileName = "";
        String fileName;
        if (!TextUtils.isEmpty(albumBean.getInsert_timestamp())) {
            fileName = albumBean.getInsert_timestamp().replace("-", "");
            fileName = fileName.replace(":", "");
            fileName = fileName.replace(" ", "");
            fileName = fileName + albumBean.getFile_name();
            copyFileName = fileName;
            fileName = fileName + albumBean.getExtension();
            fileName = fileName.trim();
        } else {
            copyFileName = albumBean.getFile_name();
            fileName = albumBean.getFile_name() + albumBean.getExtension();
        }
        return fileName;
    }

    /**
     * Looks for file_name + ".jpg" under thumbnail and saves it as a cover under videoName, then
     * deletes it. Any exception is swallowed and the thumbnail stays.
     */
    private void insertVideoCover(String videoName, AlbumBean albumBean) {
        File coverFile = new File(DB_PATH + "/thumbnail/" + albumBean.getFile_name() + ".jpg");
        if (coverFile.exists() && coverFile.length() > 0) {
            try {
                String img64 = imageToBase64(coverFile);
                FileTools.savePicV(context, img64, videoName);
                coverFile.delete();
            } catch (Exception e) {

            }
        }
    }

    private void deleteFile(File file) {
        if (file.exists()) file.delete();
    }

    /**
     * Sizes the buffer from the file length and fills it with a single read call. It returns the
     * Base64 text, or "" after an IOException.
     */
    public static String imageToBase64(File imageFile) {
        FileInputStream inputStream = null;
        try {
            // 读取文件输入流
            inputStream = new FileInputStream(imageFile);
            // 将文件读取到字节数组中
            byte[] bytes = new byte[(int) imageFile.length()];
            inputStream.read(bytes);
            // 将字节数组转换为 Base64 字符串
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Deletes only the direct children of the album folder, not the folder itself.
     */
    public void deleteUniImageFiles() {
        File file = new File(DB_PATH + "/album");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                if (child.exists()) deleteFile(child);
            }
        }
    }

    public void deleteUniVideoFiles() {
        File file = new File(DB_PATH + "/video");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                if (child.exists()) deleteFile(child);
            }
        }
    }

    public void deleteUniDbFile() {
        String myPath= DB_PATH + DB_NAME;
        File file = new File(myPath);
        if (file.exists()) file.delete();
    }

    /**
     * Rebuilds DB_PATH from the parent of getExternalFilesDir(null); the previous value is kept
     * when that directory is null or the lookup throws.
     */
    private void getExternalDirUniPath() {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                DB_PATH = externalFilesDir.getParent() + "/apps/__UNI__B0F6577/doc/";
            }
        } catch (Exception e) {}
    }
}
