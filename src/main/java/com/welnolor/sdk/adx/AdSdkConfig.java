/*
 * Holds the SDK settings and is built through the nested Builder. The setters fill public Builder
 * fields, and build() passes the Builder to the constructor, which copies all thirteen fields
 * through the Builder's static getters. The OSS and SLS getters pass the stored value, together
 * with a default built from a ConfigStrings table, to ConfigStrings.orDefault. appId, appKey,
 * debug, display mode, config provider and security token are returned exactly as stored.
 * getSlsEndpoint has no builder field and always comes from a table.
 */
package com.welnolor.sdk.adx;

import com.welnolor.sdk.adx.internal.config.ConfigProvider;
import com.welnolor.sdk.adx.internal.config.ConfigStrings;

public final class AdSdkConfig {
    public final String appId;
    public final String appKey;
    public final String ossEndpoint;
    public final String ossBucketName;
    public final String ossConfigPrefix;
    public final boolean debug;
    public final String slsProject;
    public final String slsLogStore;
    public final String slsAccessKeyId;
    public final String slsAccessKeySecret;
    public final String slsSecurityToken;
    public final SplashDisplayMode splashDisplayMode;
    public final ConfigProvider configProvider;

    /**
     * The builder is read without a null check, so a null builder throws NullPointerException. No
     * value is validated here; AdSdk.init is what rejects an empty appId or appKey.
     */
    public AdSdkConfig(Builder builder) {
        this.appId = Builder.getAppId(builder);
        this.appKey = Builder.getAppKey(builder);
        this.debug = Builder.isDebug(builder);
        this.splashDisplayMode = Builder.getSplashDisplayMode(builder);
        this.configProvider = Builder.getConfigProvider(builder);
        this.ossEndpoint = Builder.getOssEndpoint(builder);
        this.ossBucketName = Builder.getOssBucketName(builder);
        this.ossConfigPrefix = Builder.getOssConfigPrefix(builder);
        this.slsProject = Builder.getSlsProject(builder);
        this.slsLogStore = Builder.getSlsLogStore(builder);
        this.slsAccessKeyId = Builder.getSlsAccessKeyId(builder);
        this.slsAccessKeySecret = Builder.getSlsAccessKeySecret(builder);
        this.slsSecurityToken = Builder.getSlsSecurityToken(builder);
    }

    /**
     * Returned as stored, possibly null or empty; AdSdk.init relies on this to report
     * APP_ID_EMPTY.
     */
    public String getAppId() { return appId; }

    public String getAppKey() { return appKey; }

    /**
     * Java evaluates both arguments before calling orDefault, so the default is decoded on every
     * call, even when the builder supplied an endpoint.
     */
    public String getOssEndpoint() { return ConfigStrings.orDefault(ossEndpoint, ConfigStrings.decode(ConfigStrings.hostTable, 121)); }

    public String getOssBucketName() { return ConfigStrings.orDefault(ossBucketName, ConfigStrings.decode(ConfigStrings.bucketTable, 169)); }

    public String getOssConfigPrefix() { return ConfigStrings.orDefault(ossConfigPrefix, ConfigStrings.decode(ConfigStrings.pathTable, 161)); }

    public boolean isDebug() { return debug; }

    /**
     * Never null when built through Builder, because the builder starts at SDK_ACTIVITY and
     * replaces a null argument with it.
     */
    public SplashDisplayMode getSplashDisplayMode() { return splashDisplayMode; }

    /**
     * Null when setConfigProvider was never called; no default is applied here.
     */
    public ConfigProvider getConfigProvider() { return configProvider; }

    /**
     * There is no builder field for the SLS endpoint, so this class offers no way to override it.
     */
    public String getSlsEndpoint() { return ConfigStrings.decode(ConfigStrings.slsEndpointTable, 118); }

    public String getSlsProject() { return ConfigStrings.orDefault(slsProject, ConfigStrings.decode(ConfigStrings.projectTable, 44)); }

    public String getSlsLogStore() { return ConfigStrings.orDefault(slsLogStore, ConfigStrings.decode(ConfigStrings.logStoreTable, 113)); }

    public String getSlsAccessKeyId() {
        int[] table = ConfigStrings.keyIdTable;
        char[] chars = new char[24];
        for (int i = 0; i < 24; i++) {
            chars[i] = (char) (table[i] ^ 0x3d);
        }
        return ConfigStrings.orDefault(slsAccessKeyId, new String(chars));
    }

    public String getSlsAccessKeySecret() {
        int[] table = ConfigStrings.keySecretTable;
        char[] chars = new char[30];
        for (int i = 0; i < 30; i++) {
            chars[i] = (char) (table[i] ^ 0x3d);
        }
        return ConfigStrings.orDefault(slsAccessKeySecret, new String(chars));
    }

    /**
     * Returned with no table default, so it is null unless the five-argument setSlsConfig was
     * given a token.
     */
    public String getSlsSecurityToken() { return slsSecurityToken; }

    /**
     * Each setter returns this for chaining. One builder can build several configs, and each
     * config keeps the values the builder held when build was called.
     */
    public static final class Builder {
        public String appId;
        public String appKey;
        public String ossEndpoint;
        public String ossBucketName;
        public String ossConfigPrefix;
        public String slsProject;
        public String slsLogStore;
        public String slsAccessKeyId;
        public String slsAccessKeySecret;
        public String slsSecurityToken;
        public boolean debug;
        /**
         * Starts at SDK_ACTIVITY so a config built without calling setSplashDisplayMode still has
         * a mode.
         */
        public SplashDisplayMode splashDisplayMode = SplashDisplayMode.SDK_ACTIVITY;
        public ConfigProvider configProvider;

        public Builder setAppId(String appId) { this.appId = appId; return this; }

        public Builder setAppKey(String appKey) { this.appKey = appKey; return this; }

        /**
         * Sets the endpoint and bucket together; passing null for either stores null, which the
         * getter then passes to orDefault.
         */
        public Builder setOssConfig(String endpoint, String bucketName) {
            this.ossEndpoint = endpoint;
            this.ossBucketName = bucketName;
            return this;
        }

        public Builder setOssConfigPrefix(String prefix) { this.ossConfigPrefix = prefix; return this; }

        public Builder setDebug(boolean debug) { this.debug = debug; return this; }

        public Builder setSplashDisplayMode(SplashDisplayMode splashDisplayMode) {
            // A null mode is replaced with SDK_ACTIVITY rather than stored, which keeps
            // splashDisplayMode non-null.
            this.splashDisplayMode = splashDisplayMode == null ? SplashDisplayMode.SDK_ACTIVITY : splashDisplayMode;
            return this;
        }

        public Builder setConfigProvider(ConfigProvider configProvider) {
            this.configProvider = configProvider;
            return this;
        }

        public Builder setSlsConfig(String project, String logStore, String accessKeyId, String accessKeySecret) {
            // Passes null as the token, so this form clears any security token set by an earlier
            // call.
            return setSlsConfig(project, logStore, accessKeyId, accessKeySecret, null);
        }

        /**
         * All five values are overwritten together, so a second call keeps only the last call's
         * values, including any nulls.
         */
        public Builder setSlsConfig(String project, String logStore, String accessKeyId, String accessKeySecret, String securityToken) {
            this.slsProject = project;
            this.slsLogStore = logStore;
            this.slsAccessKeyId = accessKeyId;
            this.slsAccessKeySecret = accessKeySecret;
            this.slsSecurityToken = securityToken;
            return this;
        }

        /**
         * Each call creates a new config; setter calls made afterwards do not change configs
         * already built.
         */
        public AdSdkConfig build() { return new AdSdkConfig(this); }

        /**
         * These static accessors are how the AdSdkConfig constructor reads builder state.
         */
        public static String getAppId(Builder b) { return b.appId; }

        public static String getAppKey(Builder b) { return b.appKey; }

        public static String getOssEndpoint(Builder b) { return b.ossEndpoint; }

        public static String getOssBucketName(Builder b) { return b.ossBucketName; }

        public static String getOssConfigPrefix(Builder b) { return b.ossConfigPrefix; }

        public static boolean isDebug(Builder b) { return b.debug; }

        public static SplashDisplayMode getSplashDisplayMode(Builder b) { return b.splashDisplayMode; }

        public static ConfigProvider getConfigProvider(Builder b) { return b.configProvider; }

        public static String getSlsProject(Builder b) { return b.slsProject; }

        public static String getSlsLogStore(Builder b) { return b.slsLogStore; }

        public static String getSlsAccessKeyId(Builder b) { return b.slsAccessKeyId; }

        public static String getSlsAccessKeySecret(Builder b) { return b.slsAccessKeySecret; }

        public static String getSlsSecurityToken(Builder b) { return b.slsSecurityToken; }
    }
}
