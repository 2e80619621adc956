// Stand-in for the GeTui push SDK (not served): the service the app declares for GeTui's push
// connection. No GeTui service runs here.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
