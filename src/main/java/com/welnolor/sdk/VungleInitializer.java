/*
 * Starts the Vungle ads SDK once and reports the outcome through InitCallback. Two static flags
 * track whether init has finished and whether it is in progress. init is synchronized, but the SDK
 * listener updates both flags from its own callback. Before starting, unless ADP reports Google
 * init, it sets GDPR and CCPA flags from ADP, and skips this step when a TCF consent string is
 * already stored.
 */
package com.welnolor.sdk;

import android.content.Context;
import android.util.Log;

import com.welnolor.sdk.util.ClassUtils;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import java.lang.reflect.Method;

public abstract class VungleInitializer {
  /**
   * Set to true only by onSuccess or when the SDK already reports itself initialized;
   * isInitialized returns this value.
   */
  private static boolean vungleInitialized;
  /**
   * True from the start of VungleAds.init until its listener fires, and also cleared if the init
   * call throws.
   */
  private static boolean vungleInitializing;

  public interface InitCallback {
    void onResult(boolean success);
  }

  /**
   * Any non-empty IABTCF_TCString in the default preferences store counts as consent. A missing
   * context or any exception counts as none.
   */
  private static boolean hasCmpConsent() {
    try {
      // The context comes from reflection, not from the caller of init.
      Context context = getCurrentContext();
      if (context != null) {
        // Reads the app's default preferences file, whose name is the package name followed by
        // "_preferences".
        android.content.SharedPreferences prefs =
            context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String tcString = prefs.getString("IABTCF_TCString", null);
        return tcString != null && !tcString.isEmpty();
      }
    } catch (Exception e) {
    }
    return false;
  }

  static boolean isInitialized() {
    return vungleInitialized;
  }

  private static void applyPrivacySettings() {
    try {
      // When a consent string exists, no explicit GDPR or CCPA status is set.
      if (hasCmpConsent()) {
        Log.d("ADP_SDK", "CMP consent detected, using TCF v2 string");
        return;
      }
      // GDPR consent counts as given only when ADP.getGDPR() returns exactly 1; any other value
      // counts as not given. The fixed "1.0.0" from getSdkVersion is sent as the consent message
      // version.
      VunglePrivacySettings.setGDPRStatus(
          ADP.getGDPR() == 1,
          getSdkVersion());
      VunglePrivacySettings.setCCPAStatus(ADP.getCCPA() == 1);
    } catch (Exception e) {
    }
  }

  /**
   * Returns true once initialization has started, not finished, and the callback then fires from
   * onSuccess or onError. Early exits invoke the callback synchronously.
   */
  protected static synchronized boolean init(Context context, InitCallback callback) {
    if (vungleInitialized) {
      if (callback != null) {
        callback.onResult(true);
      }
      return true;
    }
    // VungleAds is touched only when ClassUtils reports the class is present. An SDK that was
    // already started elsewhere is adopted without calling init again.
    if (ClassUtils.isClassAvailable("com.vungle.ads.VungleAds")) {
      try {
        if (VungleAds.isInitialized()) {
          vungleInitialized = true;
          if (callback != null) {
            callback.onResult(true);
          }
          return true;
        }
      } catch (Exception e) {
      }
    }
    // A null context is reported as a failure right away, on the caller's thread.
    if (context == null) {
      if (callback != null) {
        callback.onResult(false);
      }
      return false;
    }
    try {
      if (!ClassUtils.isClassAvailable("com.vungle.ads.VungleAds")) {
        if (callback != null) {
          callback.onResult(false);
        }
        return false;
      }
      AdInfo adInfo = AdConfigHolder.adInfo;
      // getLiftoff supplies the Vungle app id; a null or empty value means there is no Vungle
      // config.
      if (adInfo == null || adInfo.getLiftoff() == null ||
          adInfo.getLiftoff().isEmpty()) {
        if (callback != null) {
          callback.onResult(false);
        }
        return false;
      }
      // A call made while init is in progress gets false and its callback is never invoked; only
      // the first caller's callback fires later.
      if (vungleInitializing) {
        return false;
      }
      vungleInitializing = true;
      String appId = adInfo.getLiftoff();
      // Privacy settings are left alone when ADP.isGoogleInit() is true.
      if (!ADP.isGoogleInit()) {
        applyPrivacySettings();
      }
      // The application context is passed rather than the caller's context, so the SDK keeps no
      // reference to an Activity.
      VungleAds.init(context.getApplicationContext(), appId,
          new InitializationListener() {
            @Override
            public void onSuccess() {
              vungleInitialized = true;
              vungleInitializing = false;
              if (callback != null) {
                callback.onResult(true);
              }
            }

            @Override
            public void onError(VungleError error) {
              // Both flags are cleared, so a later init call can try again.
              vungleInitialized = false;
              vungleInitializing = false;
              if (callback != null) {
                callback.onResult(false);
              }
            }
          });
      return true;
    } catch (Exception e) {
      // The callback is not invoked on this path. Clearing vungleInitializing lets a later call
      // try again.
      vungleInitialized = false;
      vungleInitializing = false;
      return false;
    }
  }

  private static String getSdkVersion() {
    return "1.0.0";
  }

  // 获取当前 Context
  private static Context getCurrentContext() {
    try {
      // ActivityThread.currentApplication is reached through reflection. Any failure returns null,
      // and hasCmpConsent then reports no consent.
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
      return (Context) currentApplicationMethod.invoke(null);
    } catch (Exception e) {
      return null;
    }
  }
}
