/*
 * Lets the user pick one of their devices to redeem a points exchange item passed in the intent as
 * ExchangeItemBean. The device list is requested once, on the first focus change, and fills the
 * adapter when request 101 returns. A tap applies the item's rules: item 1 goes straight to a
 * confirm dialog, others first query the device's service days (request 227) and open the dialog
 * only when that value is 3. Confirming calls usePoint (request 254), and success returns result
 * 101 to the caller and closes the screen.
 */
package com.syrerix.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.adapter.SelectDeviceAdapter;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.ExchangeItemBean;
import com.syrerix.bean.SelectDeviceBean;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.SelectDeviceTipsDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDevicesActivity extends BaseActivity implements View.OnClickListener {

    private final List<SelectDeviceBean> list = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView tvTitle;

    private SelectDeviceAdapter adapter;
    private SettingPresenter settingPresenter;
    private ExchangeItemBean exchangeItemBean;
    private PointsPresenter pointsPresenter;
    /**
     * Token read from preferences in initViews; sent with the device list, service days and point
     * use requests.
     */
    private String tocket;
    /**
     * Replaced by the response list on request 101; devicePosition from adapter taps indexes into
     * it, so it must keep the adapter's order.
     */
    private List<DeviceListBean.DeviceDataBean> devices = new ArrayList<>();
    private SelectDeviceTipsDialog dialog;
    // 点击兑换的设备位置
    private int devicePosition = 0;
    private DevicePresenter presenter;

    /**
     * 首次获得焦点时加载设备列表
     */
    private int windowFocusChangedCount = 0;


    @Override
    public void initData() {
        pointsPresenter = new PointsPresenter(this);
        settingPresenter = new SettingPresenter(this);
        buildDialog();
    }

    @Override
    public void initListener() {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_select_devices;
    }

    @Override
    public void initView() {
        setWhiteBar();
        initViews();
        initRecyclerView();
    }


    /**
     * Must run before initRecyclerView, which needs exchangeItemBean, and before the first focus
     * change, which sends tocket.
     */
    private void initViews() {
        tocket = SharedPreUtil.getString("tocket", "");
        dialog = new SelectDeviceTipsDialog(this);
        dialog.setOnClickDialogListener(new SelectDeviceTipsDialog.OnClickDialogListener() {
            @Override
            public void onClick(View view, String type) {
                // Only the confirm button redeems; devicePosition was set by the tap that opened
                // the dialog.
                if (type.trim().equals("confirm")) {
                    showLoading();
                    pointsPresenter.usePoint(tocket, exchangeItemBean.getId(), devices.get(devicePosition).getId());
                }
            }
        });


        findViewById(R.id.iv_back).setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.NAX_text_65));

        exchangeItemBean = (ExchangeItemBean) getIntent().getSerializableExtra("ExchangeItemBean");

    }

    private void initRecyclerView() {
        // 判空 异常处理
        if (exchangeItemBean == null) {
            // Without an exchange item no adapter is created, so the later device list response
            // returns early and the screen stays empty.
            return;
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        adapter = new SelectDeviceAdapter(devices, getBaseContext(), exchangeItemBean.getId(), "check_in");
        View emptyView = View.inflate(mContext, R.layout.layout_no_data, null);
        adapter.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((adapter, itemView, position) -> {
            if (!AdapterClickSafeHelper.safeClickWithItem(adapter, position)) return;

            // 兑换项 "0002" 不可兑换, 兑换项 "2" 只支持 "monitor2" 类型设备
            String devType = adapter.getItem(position).getDevicesType();
            // Ids are trimmed first. Example: item 0002 rejects every device, item 2 accepts only
            // monitor2 devices, and item 1 or any other id passes on.
            if (exchangeItemBean.getId().trim().equals("0002") ||
                    (exchangeItemBean.getId().trim().equals("2") && !devType.equals("monitor2"))) {
                showToast(getResources().getString(R.string.NAX_text_48));
                return;
            }

            // 兑换项 "1" 直接确认, 其他先查询设备服务天数
            if (exchangeItemBean.getId().trim().equals("1")) {
                devicePosition = position;
                dialog.show();
                dialog.setData(exchangeItemBean, adapter.getItem(position));
            } else {
                devicePosition = position;
                showLoading();
                settingPresenter.getDevServiceDays(tocket, adapter.getItem(position).getDevicesCode());
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }


    @Override
    public void onClick(View view, int position) {
    }

    @Override
    public void onHttpError(int requestCode, String error, Object oj) {
        super.onHttpError(requestCode, error, oj);
        hideLoading();
        // Loading is hidden for every failure, but the error text is shown only for these three
        // requests and only when non-empty.
        if ((requestCode == 101 || requestCode == 227 || requestCode == 254) && !error.isEmpty()) {
            showToast(error);
        }

    }

    @Override
    public void onHttpSuccess(int requestCode, Message msg) {
        super.onHttpSuccess(requestCode, msg);
        hideLoading();
        if (requestCode == 101) {// 获取设备列表
            devices = ((DeviceListBean) msg.obj).getData();
            if (adapter == null) return;
            adapter.addAll(devices);
            // An empty list turns on the adapter's state view, which shows the no-data layout set
            // as its empty view.
            if (devices.isEmpty()) {
                adapter.setStateViewEnable(true);
            }
        } else if (requestCode == 227) { // 获取一个设备的服务剩余天数
            DevServiceDaysBean devServiceDaysBean = (DevServiceDaysBean) msg.obj;
            isSupportExchange(devServiceDaysBean);
        } else if (requestCode == 254) { // 使用点数兑换成功
            // Result 101 tells the caller the redemption succeeded.
            setResult(101, new Intent());
            finish();
        }
    }

    private void isSupportExchange(DevServiceDaysBean devServiceDaysBean) {
        try {
            // Any exception, for example from a null response, is caught and shown as the
            // not-exchangeable message.
            if (devServiceDaysBean.getData() == 3) {
                dialog.show();
                dialog.setData(exchangeItemBean, devices.get(devicePosition));
            } else {
                showToast(getString(R.string.NAX_text_289) + "\"" + getString(R.string.NAX_text_82) + "\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.NAX_text_48) + "\"" + getString(R.string.NAX_text_82) + "\"");
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The counter limits the fetch to the first focus change, whether focus was gained or
        // lost, so later changes neither reload nor duplicate the list.
        if (windowFocusChangedCount == 0) {
            windowFocusChangedCount++;
            showLoading();
            if (presenter == null) {
                presenter = new DevicePresenter(this);
            }
            presenter.getDevicesListByType("devices.vendor.example", tocket, "");
        }
    }


}
