/* Stand-in for the Android_CN_OAID library, which no registry here serves: only the members the plug-in uses. This phone has no vendor OAID service, so OAID reads fail as they do on such phones. */
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.content.Intent;

/** Reads the OAID from the phone maker's identifier service. */
public final class DeviceID {
    /** The identifier service of the Mobile Security Alliance, which vendors' phones bind. */
    static final String MSA_SERVICE = "com.bun.msa.action.bindto.service";

    public static boolean supportedOAID(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(MSA_SERVICE), 0).isEmpty();
    }

    public static void getOAID(Context context, IGetter getter) {
        if (!supportedOAID(context)) {
            getter.onOAIDGetError(new UnsupportedOperationException("OAID is not supported on this device"));
            return;
        }
        getter.onOAIDGetError(new UnsupportedOperationException("No OAID provider for " + android.os.Build.MANUFACTURER));
    }
}
