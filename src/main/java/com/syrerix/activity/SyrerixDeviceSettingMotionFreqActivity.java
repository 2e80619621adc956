/*
 * Lets the user choose the device's motion-alert frequency grade from the frequency_type labels
 * and sends the choice through SyrerixDeviceManager. On create it registers with EventBus, builds
 * the list and highlights the row for the grade the manager reports, so a row's position is also
 * its grade value. Tapping a different row shows a loading dialog and issues the set request. A
 * device event with code 1005 hides the dialog and moves the highlight to the grade it carries,
 * and a server event with code 103 hides it with a timeout toast. Both buttons finish with
 * RESULT_OK and an empty intent.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.adapter.SyrerixItemAdapter;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.event.SyrerixServerEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.bean.MarginDecoration;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyrerixDeviceSettingMotionFreqActivity extends BaseActivity {
    private static final String TAG = "Syrerix";
    private TextView btnBack, btnFinish;
    private RecyclerView recyclerView;
    private SyrerixItemAdapter adapter;
    private Context context;

    /**
     * The result intent never carries the chosen grade, so the caller has to read it back from the
     * manager.
     */
    public static void intentTo(Activity from, int reqCode) {
        SyrerixLog.d(TAG, "intentTo设备警报频率设置页面");
        Intent intent = new Intent(from, SyrerixDeviceSettingMotionFreqActivity.class);
        from.startActivityForResult(intent, reqCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_device_setting_motion_freq);
        context = this;
        // Registering before any request is sent lets the 103 and 1005 replies reach this screen;
        // onDestroy unregisters so events stop being delivered after the activity is gone.
        EventBus.getDefault().register(this);
        initViews();
        // initViewListener creates the adapter, so it must run before updateIndex below or adapter
        // would still be null.
        initViewListener();
        // The grade is used directly as a list position: a grade of 0 highlights the first label.
        int index = SyrerixDeviceManager.instance().getDeviceMoveGrade(params.devId);
        adapter.updateIndex(index);
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "设置——警报频率onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);

        btnFinish = findViewById(R.id.btn_finish);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new MarginDecoration(context));
    }

    private void initViewListener() {
        btnBack.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent());
            finish();
        });
        btnFinish.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent());
            finish();
        });

        // Positions in this array are the grade values sent to the device, so reordering its
        // entries changes which grade each label sets.
        List<String> types = Arrays.asList(getResources().getStringArray(R.array.frequency_type));
        adapter = new SyrerixItemAdapter(types, selectCallBack);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Example: if the manager reports grade 1, tapping row 1 only logs, while tapping row 3 sends
     * grade 3; the highlight does not move here, only when the 1005 reply arrives.
     */
    private final SelectCallBack selectCallBack = (position, item) -> {
        SyrerixLog.i(TAG, "选中" + position + " = " + item);
        int index = SyrerixDeviceManager.instance().getDeviceMoveGrade(params.devId);
        if (index == position) {
            SyrerixLog.d(TAG, "已是该状态");
            return;
        }
        // The 1005 device event or a 103 timeout hides this dialog.
        showLoadDialog();
        SyrerixDeviceManager.instance().setDeviceSdcardActionDetectGrade(position, params.devId);
    };


    /**
     * MAIN thread mode lets the handler touch the dialog and toast directly; codes other than 103
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(SyrerixServerEvent event) {
        // 103: request timed out
        if (event.code == 103) {
            SyrerixLog.d(TAG, "请求超时");
            hideLoadDialog();
            showShortToast(context.getString(R.string.common_request_timeout));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        // 1005: SD card motion detection grade was set
        if (event.code == 1005) {
            hideLoadDialog();
            // The payload is unboxed as an Integer, so a null payload throws NullPointerException
            // and any other type throws ClassCastException.
            int index = (Integer) event.obj;
            SyrerixLog.i(TAG, "设置设备SD卡移动侦测警报频率 "+index);
            adapter.updateIndex(index);
        }
    }


    private final Observer<String> eventChannelError = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            SyrerixLog.i(TAG, "直播页面——" + s);
        }
    };

    private final Observer<String> eventChannelClose = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            SyrerixLog.i(TAG, "断开通讯");
            // Confirming the alert finishes without calling setResult, so the caller gets
            // RESULT_CANCELED rather than RESULT_OK.
            showSingleAlertDialog(context.getString(R.string.dlg_connect_fail), context.getString(R.string.dlg_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    };

    //请求超时
    private final Observer<String> eventRequestTimeout = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            SyrerixLog.i(TAG, "请求超时");
            showShortToast(context.getString(R.string.common_request_timeout));
        }
    };


    /**
     * A grade received here moves the highlight the same way the 1005 event does, but leaves the
     * loading dialog untouched.
     */
    private final Observer<Integer> eventDeviceMoveGradeFreq = new Observer<Integer>() {
        @Override
        public void onChanged(Integer grade) {
            SyrerixLog.i(TAG, "设置设备SD卡移动侦测警报频率 " + grade);
            adapter.updateIndex(grade);
        }
    };

}
