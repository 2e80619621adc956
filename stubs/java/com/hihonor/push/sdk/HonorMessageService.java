// Stand-in for the Honor push SDK (not served): the service that Honor's push system hands data
// messages to. No Honor push system runs here, so none arrive.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
