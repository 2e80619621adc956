/*
 * Holds one process-wide SDK object that keeps the context passed to init, turns SyrerixLog on
 * only for debuggable apps, plays a shutter sound and hands out Wi-Fi helpers. instance() builds
 * the object on first use with double-checked locking. The constructor's device lines are logged
 * only if logging was already enabled before that first call, because init can only run afterwards
 * on the returned object.
 */
package com.syrerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaActionSound;
import android.os.Build;

import com.syrerix.wifi.SyrerixWifi;

public class SyrerixSdk {
    private static final String TAG = "Syrerix";
    private static SyrerixSdk mInstance;
    private Context applicationContext;
    private MediaActionSound mediaActionSound;

    public static SyrerixSdk instance() {
        if (mInstance == null) {
            synchronized (SyrerixSdk.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixSdk();
                }
            }
        }
        return mInstance;
    }

    private SyrerixSdk(){
        SyrerixLog.d(TAG,"Manufacturer:" + Build.MANUFACTURER);
        SyrerixLog.d(TAG,"Brand:" + Build.BRAND);
        SyrerixLog.d(TAG,"Model:" + Build.MODEL);
        SyrerixLog.d(TAG,"Product:" + Build.PRODUCT);
    }

    public void init(Context context) {
        this.applicationContext = context;
        ApplicationInfo info = context.getApplicationInfo();
        // False when the application info is null or the debuggable flag bit is clear, so release
        // builds log nothing.
        boolean enableLog = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        SyrerixLog.enableLog(enableLog);
    }

    public Context getApplicationContext(){
        return applicationContext;
    }

    /**
     * The camera shutter sound that a screenshot makes.
     */
    public void playScreenShotAudio() {
        // The lock makes concurrent first callers create just one player; playing happens outside
        // the lock.
        synchronized (this) {
            if (mediaActionSound == null) {
                mediaActionSound = new MediaActionSound();
            }
        }
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Nearby Wi-Fi networks, scanned with the context given to init.
     */
    public SyrerixWifi getNaxWifi() {
        // A new helper is built on each call, and it receives null when init has not run yet.
        return new SyrerixWifi(applicationContext);
    }

}
