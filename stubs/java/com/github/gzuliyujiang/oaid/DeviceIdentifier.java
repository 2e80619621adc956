/* Stand-in for the Android_CN_OAID library, which no registry here serves: only the members the plug-in uses. This phone has no vendor OAID service, so OAID reads fail as they do on such phones. */
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/** The phone's identifiers, each read from the system; OAID is kept after register. */
public final class DeviceIdentifier {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static volatile String oaid = "";

    public static void register(Application application) {
        DeviceID.getOAID(application, new IGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                oaid = result;
            }

            @Override
            public void onOAIDGetError(Exception error) {
                oaid = "";
            }
        });
    }

    /** Apps can't read the IMEI since Android 10. */
    public static String getIMEI(Context context) {
        return "";
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getWidevineID() {
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            drm.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : id) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception | LinkageError e) {
            return "";
        }
    }

    /** Made from the build's fields, the same on phones of one model and build. */
    public static String getPseudoID() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(fields.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    /** A random id made once and kept in the app's preferences. */
    public static String getGUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device_identifier", Context.MODE_PRIVATE);
        String guid = sp.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            sp.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    public static String getOAID(Context context) {
        return oaid;
    }
}
