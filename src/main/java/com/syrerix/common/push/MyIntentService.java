/*
 * Handles Getui push callbacks. Each new client id is announced on the default EventBus, and each
 * transmitted payload becomes a local alarm notification. A payload is decoded as JSON into a
 * WebSocketBean. Its device code is saved in shared preferences and attached to an intent for
 * MessageActivity, and a notification that opens that activity when tapped is posted. The
 * online-state, command, notification-arrival and click callbacks do nothing.
 */
package com.syrerix.common.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.syrerix.activity.MessageActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.util.NotificationUtils;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;

public class MyIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientId);
        // Other components get the client id only through this event, and they tell it apart by
        // the tag string.
        EventBus.getDefault().post(new AnyEventType("event_onReceiveClientId",0,clientId));
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        super.onReceiveMessageData(context, gtTransmitMessage);

        byte[] payload = gtTransmitMessage.getPayload();
        String data = new String(payload);

        WebSocketBean webSocketBean = new Gson().fromJson(data, WebSocketBean.class);

        startAlarmNotification(webSocketBean,context);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onReceiveServicePid(Context context, int i) {
        super.onReceiveServicePid(context, i);
    }

    public void startAlarmNotification(WebSocketBean webSocketBean,Context context){
        // Any failure here, including a null bean from an empty payload, drops the notification
        // and is logged.
        try {
            // Only the device code is copied into the bean that MessageActivity receives.
            DeviceListBean.DeviceDataBean deviceDataBean = new DeviceListBean.DeviceDataBean();
            deviceDataBean.setDevicesCode(webSocketBean.getDevicesCode());

            Intent intent_code = new Intent(context, MessageActivity.class);
            intent_code.putExtra("device",deviceDataBean);

            // This overwrites any earlier value, so only the most recent alarm's device code stays
            // stored.
            SharedPreUtil.saveString(context,"notification_code",webSocketBean.getDevicesCode());

            // With the fixed request code 2 and FLAG_UPDATE_CURRENT, each alarm replaces the
            // extras of the pending intent before it, so a tap opens the latest device.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent_code, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationUtils notificationUtils = new NotificationUtils(context, 1);
            // These are the fallbacks if reading the data fails: the messageLog_stay title and the
            // unformatted view_video_ap_30 text.
            String title = getResources().getString(R.string.messageLog_stay);
            String content = getResources().getString(R.string.view_video_ap_30);

            try {
                WebSocketBean.DataBean data = webSocketBean.getData();
                // Without a data object the device name comes from the top level; otherwise both
                // the title and the name come from the data object. The name is padded for the
                // placeholder, so "Door" becomes " Door ".
                if(data == null ) {
                    content = String.format(getResources().getString(R.string.view_video_ap_30), (" " + webSocketBean.getDevicesName() + " "));
                }else {
                    title = webSocketBean.getData().getTitle();
                    content = String.format(getResources().getString(R.string.view_video_ap_30), (" " + webSocketBean.getData().getDevicesName() + " "));
                }

            }catch (Exception e){
                // A failure here is swallowed, and the notification goes out with the defaults set
                // above.
                e.getMessage();
            }

            // Notification id 2 is fixed, so a newer alarm replaces the one already shown instead
            // of adding another.
            notificationUtils.setContentIntent(pendingIntent)
                    .sendNotificationCompat(2,
                            title,
                            content,
                            R.drawable.push, 1);
        }catch (Exception e){
            // notification failures are logged
            Log.e(TAG, "startAlarmNotification failed", e);
        }

    }
}
