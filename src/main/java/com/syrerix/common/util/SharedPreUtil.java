/*
 * Stores and reads app settings in one private SharedPreferences file named config. Most methods
 * take a Context on each call. getString(key, defValue) instead relies on the application Context
 * kept by init, which must run first. Primitives and Strings map straight onto SharedPreferences.
 * Serializable objects go through Java serialization into a string. Two ad beans are kept as Gson
 * JSON under fixed keys. Writes differ in timing: saveLong and the bean savers use apply, which
 * returns before the disk write, while the other savers use commit, which blocks until the data is
 * written.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrerix.bean.DeviceAdSourceBean;
import com.syrerix.bean.DeviceUnShowAdBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences存储单元
 */
public class SharedPreUtil {
    private static final String CONFIG_FILE_NAME = "config";
    /**
     * Holds the application Context rather than an Activity, so keeping it in a static field keeps
     * no screen alive.
     */
    private static Context appContext;

    /**
     * 初始化上下文
     */
    public static void init(Context context) {
        if (null == appContext) {
            // Only the first call stores a Context; later calls are ignored.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 保存long
     */
    public static void saveLong(Context context, String key, Long value) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // value is unboxed here, so a null Long throws NullPointerException.
        editor.putLong(key, value);
        editor.apply();
    }


    /**
     * 获取long
     */
    public static Long getLong(Context context, String key, Long defValue) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        // defValue is unboxed as well, so it must be non-null. If the key holds a value of another
        // type, getLong throws ClassCastException.
        return pref.getLong(key, defValue);
    }


    /**
     * 获取boolean
     *
     * @param context
     * @param key
     */
    public static boolean getBoolean(Context context, String key,
                                     boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }



    /**
     * 获取int
     */
    public static int getInt(Context context, String key,
                             int defValue) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    /**
     * 保存boolean
     *
     */
    public static void saveBoolean(Context context, String key,
                                   Boolean value) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 保存int
     */
    public static void saveInt(Context context, String key,
                               int value) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }



    /**
     * 获取String
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    /**
     * 获取缓存String
     */
    public static String getString(String key, String defValue) {
        if (null == appContext) {
            // Until init has run, this returns an empty string, not defValue.
            return "";
        }
        SharedPreferences pref = appContext.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }




    /**
     * 保存String
     */
    public static void saveString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public static void setObj(Context context, String key, Object object) {
        // Any failure, including an object that is not Serializable, is swallowed and leaves the
        // previously stored value in place.
        try {
            // 创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 将对象写入字节流
            oos.writeObject(object);
            // 将字节流编码成十六进制字符串
            String oAuth2Base64 = StringUtil.bytesToHexString(baos.toByteArray());
            // Saved with commit through saveString, so the text is on disk when this method
            // returns.
            SharedPreUtil.saveString(context, key, oAuth2Base64);
        } catch (Exception ignored) {
        }
    }

    public static Object getObj(Context context, String key) {
        try {
            // Uses the getString overload that takes a Context, so it works without init. A
            // missing key reads as empty and falls through to null.
            String base64 = SharedPreUtil.getString(context, key, "");
            // 一定要判断是否存在
            if (!TextUtils.isEmpty(base64)) {
                // 读取字节
                byte[] base64Bytes = StringUtil.stringToBytes(base64);
                // 封装到字节流
                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                // 再次封装
                ObjectInputStream inputStream = new ObjectInputStream(bais);
                // 读取对象
                return inputStream.readObject();
            }
        } catch (Exception ignored) {
        }
        // null covers a missing key, an unreadable string and a class that fails to deserialize.
        // Callers cast the result themselves.
        return null;
    }


    public static void saveUnShowAdSource(Context context, DeviceUnShowAdBean deviceUnShowAdBean) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Uses a fresh Gson on every call. A null bean is written as the JSON text null.
        String json = new Gson().toJson(deviceUnShowAdBean);
        editor.putString("adpUnShowList", json);
        editor.apply();
        return;
    }

    public static DeviceUnShowAdBean getUnShowAdSource(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String adProJson = pref.getString("adpUnShowList", null);
        if (adProJson == null) {
            return null;
        }
        Gson gson = new Gson();
        // A stored null text parses back to null, so both a missing key and a saved null bean give
        // null. Malformed JSON makes fromJson throw, and that exception reaches the caller.
        return gson.fromJson(adProJson, DeviceUnShowAdBean.class);
    }


    public static void saveAdSource(Context context, DeviceAdSourceBean deviceAdSourceBean) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String json = new Gson().toJson(deviceAdSourceBean);
        // Kept under its own key, apart from the unshown-ad list, so each bean can be saved
        // without touching the other.
        editor.putString("adpLoadState", json);
        editor.apply();
        return;
    }

    public static DeviceAdSourceBean getAdSource(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String adProJson = pref.getString("adpLoadState", null);
        if (adProJson == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(adProJson, DeviceAdSourceBean.class);
    }
}
