/*
 * Lets the user choose the SD card record mode for the device from the record_type labels and
 * sends it through SyrerixDeviceManager, with a row's position serving as the mode value. On
 * create it registers with EventBus and highlights the mode the manager currently reports. Tapping
 * a different row shows a loading dialog and sends the request. A device event with code 1003
 * hides the dialog and moves the highlight to the mode it carries, and a server event with code
 * 103 hides it with a timeout toast. Both buttons return RESULT_OK with an empty intent.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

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

public class SyrerixDeviceSettingMoveModeActivity extends BaseActivity {
    private static final String TAG = "Syrerix";
    private TextView titleLabel, btnBack, btnFinish;
    private RecyclerView recyclerView;
    private SyrerixItemAdapter adapter;
    private Context context;

    /**
     * The returned intent has no extras, so the caller must query the manager to learn the new
     * mode.
     */
    public static void intentTo(Activity from, int reqCode) {
        SyrerixLog.d(TAG, "intentTo设备录像设置页面");
        Intent intent = new Intent(from, SyrerixDeviceSettingMoveModeActivity.class);
        from.startActivityForResult(intent, reqCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_device_setting_move_mode);
        context = this;
        // Registration must come before requests are sent, and onDestroy undoes it so no events
        // reach a destroyed activity.
        EventBus.getDefault().register(this);
        initViews();
        // The adapter is created in initViewListener, which therefore has to run before
        // updateIndex below.
        initViewListener();
        int type = SyrerixDeviceManager.instance().getDeviceSdMoveMode(params.devId);
        adapter.updateIndex(type);
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "设置——录像onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initViews() {
        titleLabel = findViewById(R.id.title_label);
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

        // Reordering record_type changes which mode value each label sends, because the row
        // position is the value passed to the manager.
        List<String> types = Arrays.asList(getResources().getStringArray(R.array.record_type));
        adapter = new SyrerixItemAdapter(types, selectCallBack);
        recyclerView.setAdapter(adapter);
    }

    /**
     * If the manager reports mode 0, tapping row 0 returns without a request, while tapping row 2
     * sends mode 2; the highlight moves only once the 1003 reply arrives.
     */
    private final SelectCallBack selectCallBack = (position, item) -> {
        SyrerixLog.i(TAG, "选中" + position + " = " + item);
        int index = SyrerixDeviceManager.instance().getDeviceSdMoveMode(params.devId);
        if (index == position) {
            SyrerixLog.d(TAG, "已是该状态");
            return;
        }
        // The 1003 device event or a 103 timeout hides this dialog.
        showLoadDialog();
        SyrerixDeviceManager.instance().setDeviceSdcardRecordMode(position, params.devId);
    };


    /**
     * Runs on the main thread so it can hide the dialog and show the toast; other server codes are
     * ignored.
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
        // 1003: SD card record mode was set
        if (event.code == 1003) {
            hideLoadDialog();
            // A null payload fails on unboxing and a non-Integer payload fails the cast, so the
            // device event must carry an Integer.
            int index = (Integer) event.obj;
            SyrerixLog.i(TAG, "设置设备SD卡录制方式 "+index);
            adapter.updateIndex(index);
        }
    }

}
