/*
 * Defines the integer error codes that SDK listeners receive, and messageOf turns each code into a
 * Chinese message shown to users. Codes 1001 to 1018 cover app, key, configuration, placement,
 * campaign and material checks. Codes 1101 to 1103 cover runtime conditions such as
 * initialization, process and request rate. InitFailureTask and SplashFailureTask call messageOf
 * with their stored code to build the message they pass to the listener.
 */
package com.welnolor.sdk.adx;

/**
 * SDK 错误码，messageOf(int) 提供对应的可读说明。
 */
public final class AdError {
    public static final int INIT_FAILED = 1001;
    public static final int APP_KEY_EMPTY = 1002;
    public static final int APP_KEY_NOT_FOUND = 1003;
    public static final int APP_DISABLED = 1004;
    public static final int APP_ID_EMPTY = 1005;
    public static final int CONFIG_DECRYPT_FAILED = 1006;
    public static final int CONFIG_INVALID = 1007;
    public static final int PLACEMENT_ID_EMPTY = 1008;
    public static final int PLACEMENT_NOT_FOUND = 1009;
    public static final int PLACEMENT_DISABLED = 1010;
    public static final int PLACEMENT_TYPE_MISMATCH = 1011;
    /** 没有匹配的广告。 */
    public static final int NO_AD = 1012;
    /** 广告计划剩余投放次数不足。 */
    public static final int CAMPAIGN_REMAINING_NOT_ENOUGH = 1013;
    /** 广告位剩余展示次数不足。 */
    public static final int PLACEMENT_REMAINING_NOT_ENOUGH = 1014;
    public static final int MATERIAL_UNAVAILABLE = 1015;
    public static final int PLACEMENT_CONFIG_DOWNLOAD_FAILED = 1016;
    public static final int DAILY_LIMIT_REACHED = 1017;
    public static final int CAMPAIGN_DETAIL_DOWNLOAD_FAILED = 1018;

    public static final int NOT_INITIALIZED = 1101;
    public static final int NOT_MAIN_PROCESS = 1102;
    /** 请求过于频繁。 */
    public static final int REQUEST_TOO_FREQUENT = 1103;

    /**
     * A switch on the code returns a fixed string for each known constant. Any other value,
     * including 0 or a negative number, falls to the default generic request-failure text, so the
     * result is never null.
     */
    public static String messageOf(int code) {
        switch (code) {
            case INIT_FAILED: return "SDK初始化失败";
            case APP_KEY_EMPTY: return "App接入密钥为空";
            case APP_KEY_NOT_FOUND: return "App接入密钥不存在";
            case APP_DISABLED: return "App已禁用";
            case APP_ID_EMPTY: return "App ID为空";
            case CONFIG_DECRYPT_FAILED: return "AppKey错误";
            case CONFIG_INVALID: return "配置内容无效";
            case PLACEMENT_ID_EMPTY: return "广告位ID为空";
            case PLACEMENT_NOT_FOUND: return "广告位ID不存在";
            case PLACEMENT_DISABLED: return "广告位已禁用";
            case PLACEMENT_TYPE_MISMATCH: return "广告位类型不匹配";
            case NO_AD: return "没有匹配广告";
            case CAMPAIGN_REMAINING_NOT_ENOUGH: return "广告计划剩余投放次数不足";
            case PLACEMENT_REMAINING_NOT_ENOUGH: return "广告位剩余展示次数不足";
            case MATERIAL_UNAVAILABLE: return "素材不可用";
            // This one message covers three causes at once: the placement config download failed,
            // the app ID is wrong, or the placement is wrong.
            case PLACEMENT_CONFIG_DOWNLOAD_FAILED: return "广告位配置获取失败或appid错误或广告位错误";
            case DAILY_LIMIT_REACHED: return "广告位达到每日最多展示次数";
            case CAMPAIGN_DETAIL_DOWNLOAD_FAILED: return "广告计划详情配置下载失败";
            case NOT_INITIALIZED: return "SDK未初始化或初始化超时";
            case NOT_MAIN_PROCESS: return "开屏广告仅支持主进程";
            case REQUEST_TOO_FREQUENT: return "请求过于频繁，请稍后重试";
            default: return "广告请求失败";
        }
    }
}
