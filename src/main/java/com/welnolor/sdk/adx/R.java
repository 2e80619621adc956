package com.welnolor.sdk.adx;

/**
 * SDK 内部 R 类（仅含 Java 侧引用到的 id）。
 */
public final class R {

    public static final class string {
        public static final int adp_adx_skip_countdown = 0x7f1302df;
        public static final int adp_adx_splash_action_cn = 0x7f1302e0;
        public static final int adp_adx_splash_action_overseas = 0x7f1302e1;
        public static final int adp_adx_splash_tap_learn_more = 0x7f1302e2;

        private string() {}
    }

    public static final class style {
        public static final int AdpAdxSplashTheme = 0x7f140001;

        private style() {}
    }

    private R() {
    }
}
