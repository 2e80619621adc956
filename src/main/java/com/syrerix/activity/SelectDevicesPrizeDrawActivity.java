/*
 * Lets the user pick one of their devices to receive a prize-draw item. The device list is
 * requested once, on the first window focus change, and its 101 reply fills the adapter. Tapping
 * an entry whose id starts with "5c" stores its position and opens the tips dialog; any other
 * entry only shows a toast. Confirming the dialog sends useActiveItem with the stored token, the
 * stored pid and that device's code. A 355 reply clears pid, records the claim time and closes the
 * screen.
 */
package com.syrerix.activity;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.adapter.SelectDeviceAdapter;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.SelectDeviceTipsDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDevicesPrizeDrawActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts as the empty list handed to the adapter; the 101 reply replaces it with the fetched
     * list, and the confirm handler indexes that replaced list.
     */
    private List<DeviceListBean.DeviceDataBean> devices = new ArrayList<>();
    private String tocket;
    private DevicePresenter presenter;
    private SelectDeviceAdapter adapter;
    private PointsPresenter pointsPresenter;
    private SelectDeviceTipsDialog dialog;

    @Override
    public void initData() {

        pointsPresenter = new PointsPresenter(this);
        buildDialog();
    }

    @Override
    public void initView() {

        setWhiteBar();
        initViews();
        initRecyclerView();
    }

    /**
     * Adapter position of the last accepted tap. The confirm handler reads devices at this index,
     * so positions in devices must line up with adapter positions.
     */
    private int devicePosition = 0;
    private void initRecyclerView() {

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        adapter = new SelectDeviceAdapter(devices, getBaseContext(), "", "lottery_activity");
        // Appears only after the 101 reply turns on the adapter's state view for an empty list.
        View view = View.inflate(mContext, R.layout.layout_no_data, null);
        adapter.setEmptyView(view);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, itemView, position) -> {
            if (!AdapterClickSafeHelper.safeClickWithItem(adapter, position)){
                return;
            }
            adapter.getItem(position).getDevicesType();
            // The position is stored before the dialog opens so that a later confirm acts on this
            // device.
            if (adapter.getItem(position).getId().startsWith("5c")){
                devicePosition = position;
                dialog.show();
                dialog.setPrizeDrawData(adapter.getItem(position));
            }else {
                showToast(getString(R.string.NAX_text_48));
            }

        });
    }

    private void initViews() {
        // Set before any user action, so every finish of this screen reports result code 505 to
        // the caller.
        setResult(505);
        buildDialog();
        tocket = SharedPreUtil.getString("tocket","");
        String pid = SharedPreUtil.getString("pid", "");
        // The dialog is created here, before the list exists, because the item click handler calls
        // show on it.
        dialog = new SelectDeviceTipsDialog(SelectDevicesPrizeDrawActivity.this);
        getIntent();
        dialog.setOnClickDialogListener((v, type) -> {

            if (type.trim().equals("confirm")) {

                showLoading();
                pointsPresenter.useActiveItem(tocket, pid, devices.get(devicePosition).getDevicesCode());
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.NAX_text_65));
    }


    private int windowFocusChangedCount = 0;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The counter limits the device-list request to the first focus change; later focus
        // changes, such as closing the dialog, would otherwise append the list to the adapter
        // again.
        if(windowFocusChangedCount == 0){
            windowFocusChangedCount ++;
            showLoading();
            if (presenter == null)
                presenter = new DevicePresenter(this);

            presenter.getDevicesListByType("v720.vendor.example",tocket, "");
        }
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);
        hideLoading();

        switch (what){
            case 101:

                DeviceListBean listBean = (DeviceListBean) msg.obj;
                // The field now points at the fetched list, which the confirm handler later
                // indexes by adapter position.
                devices = listBean.getData();
                adapter.addAll(devices);
                // An empty reply enables the no-data view set up in initRecyclerView.
                if (devices.isEmpty())
                    adapter.setStateViewEnable(true);
                break;
            case 355:

                SharedPreUtil.saveString(mContext, "pid", "");
                showToast(getString(R.string.NAX_text_367));
                setClaimTime();
                finish();

                break;
        }
    }

    /**
     * Merges into the JSON stored under SP_ACTIVE_CLAIM_STATUS: count and activateTime are reset
     * to 0 and claimTime is set to now, while other keys are kept. For example,
     * {"count":3,"activateTime":99} becomes {"count":0,"activateTime":0,"claimTime":<current
     * millis>}. If the stored text is not valid JSON, the exception is swallowed and nothing is
     * saved.
     */
    private void setClaimTime() {
        long currentTimeMillis = System.currentTimeMillis();
        String activeStatus = SharedPreUtil.getString(SelectDevicesPrizeDrawActivity.this, "SP_ACTIVE_CLAIM_STATUS", "");
        try {
            JSONObject sendData;
            if (TextUtils.isEmpty(activeStatus)) {
                sendData = new JSONObject();
            } else {
                sendData = new JSONObject(activeStatus);
            }
            sendData.put("count", 0);
            sendData.put("activateTime", 0);
            sendData.put("claimTime", currentTimeMillis);
            SharedPreUtil.saveString(SelectDevicesPrizeDrawActivity.this, "SP_ACTIVE_CLAIM_STATUS", sendData.toString());
        } catch (JSONException e) {
        }
    }

    @Override
    public void onHttpError(int what, String error, Object obj) {
        super.onHttpError(what, error, obj);

        hideLoading();
        switch (what) {
            case 101:
            case 355:

                try {
                    // obj is expected to carry the numeric error code. A null or non-Integer obj
                    // throws here, and the catch falls back to the raw error text.
                    switch ((Integer) obj) {
                        case 1000:
                            showToast(getString(R.string.NAX_text_368));
                            break;
                        case 500:
                            showToast(getString(R.string.NAX_text_369));
                            break;
                        case 1600:
                            showToast(getString(R.string.NAX_text_364));
                            break;
                        case 1004:
                            showToast(getString(R.string.NAX_text_366));
                            break;
                        case 1500:
                            showToast(getString(R.string.NAX_text_365));
                            break;

                        // Unmapped codes show the server text, or nothing when it is empty.
                        default:
                            if (!TextUtils.isEmpty(error)) showToast(error);
                            break;
                    }
                } catch (Exception e) {
                    if (!TextUtils.isEmpty(error)) showToast(error);
                }
            break;
        }


    }

    @Override
    public void onClick(View v, int flag) {

    }

    @Override
    public void initListener() {

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_select_devices;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
