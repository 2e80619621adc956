/*
 * Receives Honor push data messages and hands each one unchanged to the base service's handling.
 */
package com.syrerix.common.push;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class MyHonorPushService extends HonorMessageService {
    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        super.onMessageReceived(msg);
    }

}
