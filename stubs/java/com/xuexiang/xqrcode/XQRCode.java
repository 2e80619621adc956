/* Stand-in for XQRCode (com.xuexiang.xqrcode), which no registry serves: the members CustomCaptureActivity calls. */
package com.xuexiang.xqrcode;

/** The stand-in camera's flash light: a switch that remembers its state. */
public final class XQRCode {
    private static boolean flashLightOpen;

    private XQRCode() {
    }

    public static boolean isFlashLightOpen() {
        return flashLightOpen;
    }

    public static void switchFlashLight(boolean open) {
        flashLightOpen = open;
    }
}
