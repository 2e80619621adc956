package com.syrerix.common.util;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of the signed-in user for the feature web page. The key and IV are
 * placeholders, like the page's host.
 */
public class AESCbcUtils {
    private static final String KEY = "h5app-key-000000";
    private static final String IV = "h5app-iv-0000000";

    /**
     * The stored user id and token as JSON, encrypted and URL-safe Base64 encoded; "" on failure.
     */
    public static String encryptUserInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", SharedPreUtil.getString(context, "userid", ""));
            json.put("token", SharedPreUtil.getString(context, "tocket", ""));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
