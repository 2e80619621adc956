package cj.mobile.wm.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cj.mobile.wm.common";
  @Deprecated
  public static final String APPLICATION_ID = "cj.mobile.wm.common";
  public static final String VERSION_NAME = "2.0";
  public static final int VERSION_CODE = 2;
  public static final String SDK_VERSION = "7.2.7.2";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL_PLUGIN_NAME = "lywm6.7.5";
  public static final String DEFAULT_URL = "https://sdk.adx.sample.example/";
  public static final String SDK_PLUGIN_VERSION = "6.7.5";
  public static final String FLAVOR = "";
}
