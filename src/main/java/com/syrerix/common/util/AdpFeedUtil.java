/*
 * Posts an "event_adp_update" EventBus event at a fixed rate: a Timer thread sends message 111 to
 * a Handler, which posts the event on the Handler's looper thread.
 */
package com.syrerix.common.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.syrerix.bean.AnyEventType;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AdpFeedUtil {

    private Timer timer;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 111:
                    EventBus.getDefault().post(new AnyEventType("event_adp_update", 0, "000"));
                    break;
            }
        }
    };

    /**
     * Removing queued 111 messages also stops ticks that were already sent but not yet handled.
     */
    public void adpCancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(111);
        }

    }

    /**
     * time is both the first delay and the period in ms, so 5000 fires at 5 s, 10 s, 15 s and so
     * on; any earlier timer is cancelled first.
     */
    public void runAdp(int time) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 111;
                message.obj = "";
                mHandler.sendMessage(message);
            }
        }, time, time);
    }
}
