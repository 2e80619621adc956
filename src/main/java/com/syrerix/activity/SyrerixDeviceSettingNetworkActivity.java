/*
 * Lets the user switch a device between Wi-Fi client mode and AP mode using a two-group expandable
 * list, where each group's check box follows whether the Wi-Fi group is expanded. Touching the
 * SSID spinner asks for location permission if needed and starts a nearby scan. The result comes
 * back as an EventBus list of WifiBean, which fills wifiList and the spinner; picking an item sets
 * selectedSSID. Save reads which box is checked and sends either the Wi-Fi credentials or an
 * AP-mode request through SyrerixDeviceManager. Device events 1007 or 1008 end the flow, and
 * server event 103 reports a timeout; EventBus registration lasts from onCreate to onDestroy.
 */
package com.syrerix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.refactor.library.SmoothCheckBox;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixSdk;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.event.SyrerixServerEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;
import com.syrerix.wifi.SyrerixWifi;
import com.syrerix.wifi.WifiBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyrerixDeviceSettingNetworkActivity extends BaseActivity {
    private static final String TAG = "Syrerix";

    /**
     * Positions used by the adapter: group 0 is Wi-Fi with two children (SSID spinner, then
     * password field), and group 1 is AP with no children. The labels in R.array.network_type are
     * read at these same positions.
     */
    private static final int GROUP_WIFI = 0;
    private static final int GROUP_AP = 1;
    private static final int CHILD_WIFI_ACCOUNT = 0;
    private static final int CHILD_WIFI_PASSWORD = 1;
    private static final int CHILD_WIFI_ITEM_NUM = 2;

    /**
     * Request code used by checkSelfPermissions for the location permission request.
     */
    private static final int REQUEST_CODE_PERMISSION = 306;

    private Context context;

    private TextView titleLabel, btnBack, btnSave;
    private ExpandableListView listView;

    private List<String> groupList;
    private MaterialSpinner spinner;
    private EditText editWifiPassword;

    /**
     * Set when a scan starts and cleared when its result list is handled. It stops a second scan
     * from starting on the spinner touch. While it is false, any WifiBean list that is posted is
     * ignored.
     */
    private boolean isWifiScanning;
    /**
     * selectedSSID stays null until the user picks a spinner item, and Save refuses the Wi-Fi
     * branch while it is empty; wifiPassword is copied from the edit text when Save is pressed.
     */
    private String selectedSSID, wifiPassword;
    private final List<String> wifiList = new ArrayList<>();

    /**
     * Captured by getGroupView for each group, so they are null until that group is first drawn.
     * The group click handler, the expand/collapse callbacks and Save read their check boxes to
     * learn the chosen mode.
     */
    private GroupViewHolder wifiGroupViewHolder, apGroupViewHolder;

    private SyrerixWifi syrerixWifi;

    /**
     * Starts this screen with startActivityForResult, so the caller receives this screen's result
     * under requestCode.
     */
    public static void intentTo(Activity activity, int requestCode){
        SyrerixLog.d(TAG, "intentTo设备网络设置页面");
        Intent intent = new Intent(activity, SyrerixDeviceSettingNetworkActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private class ChildViewHolder{
        private TextView tv;
        private EditText et;
    }

    private class GroupViewHolder{
        private TextView tv;
        private SmoothCheckBox cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_device_setting_network);
        // Stored before initData and initViews run, because both they and the adapter resolve
        // resources and inflate views through it.
        context = this;
        syrerixWifi = SyrerixSdk.instance().getNaxWifi();
        // Registered before any scan can start, so the scan result and device events reach the
        // @Subscribe methods below.
        EventBus.getDefault().register(this);

        // initData must fill groupList before initViews attaches the adapter, because
        // getGroupCount reads groupList.
        initData();
        initViews();
        initViewListener();
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "设置——录像onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the two arrays differ in length, index i would not pair a permission with its result,
        // so the callback is dropped.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }

        // Counts granted entries; any denied entry either finishes the screen (when a rationale
        // may be shown) or shows a toast. Example: coarse denied and fine granted gives grantCount
        // 1 against length 2, so no scan starts.
        int grantCount = 0;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantCount++;
            } else {
                boolean shouldResult = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if(shouldResult){
                    SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
                    finish();
                }else{
                    showShortToast(context.getString(R.string.msg_permission));
                }
            }
        }

        // The length check matters because an empty result gives grantCount 0 equal to length 0.
        // Only a full grant starts the scan that the spinner touch deferred.
        if(grantResults.length > 0 && grantResults.length == grantCount){
            showLoadDialog();
            syrerixWifi.scanNearby();
            isWifiScanning = true;
        }
    }

    @Override
    public void onBackPressed() {
        SyrerixLog.d(TAG, "网络设置页面侦测到回退键事件");
        super.onBackPressed();
    }

    private void initData() {
        groupList = Arrays.asList(context.getResources().getStringArray(R.array.network_type));
    }

    private void initViews() {
        titleLabel = (TextView)findViewById(R.id.title_label);
        btnBack = (TextView)findViewById(R.id.btn_back);
        btnSave = (TextView)findViewById(R.id.btn_save);
        listView = (ExpandableListView)findViewById(R.id.list_view);
        initListView();
    }

    private void initViewListener() {
        btnBack.setOnClickListener(view -> {//返回按钮
            setCloseResult();
        });

        btnSave.setOnClickListener(btnSaveClickListener);
    }

    private void initListView() {
        listView.setAdapter(lvAdapter);
        // The group holders are still null at this point, so the check box of the first expanded
        // group is set in getGroupView from isExpanded.
        listView.expandGroup(params.isApMode ? GROUP_AP : GROUP_WIFI);//需要展开的group
        // A click on AP toggles the Wi-Fi group instead of expanding AP, which has no children. If
        // Wi-Fi is checked it collapses, which checks AP through onGroupCollapsed. In every other
        // case, including neither box checked (index -1), Wi-Fi expands. Returning true consumes
        // the AP click; Wi-Fi clicks return false and keep the default expand/collapse.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {//点击group的时候跟展开的group一起变化
            if (GROUP_AP == groupPosition) {
                int index = -1;
                if (wifiGroupViewHolder.cb.isChecked()) {
                    index = GROUP_WIFI;
                } else if (apGroupViewHolder.cb.isChecked()) {
                    index = GROUP_AP;
                }

                if (index == GROUP_WIFI) {
                    listView.collapseGroup(GROUP_WIFI);
                } else {
                    listView.expandGroup(GROUP_WIFI);
                }

                return true;
            }
            return false;
        });
    }

    /**
     * Sends two broadcasts with fixed action strings and no extras; any receiver registered for
     * those actions decides what closing means.
     */
    private void sendFinishActivity() {
        SyrerixLog.d(TAG, "发送销毁Activity广播");
        Intent finishIntentB = new Intent("receiver_action_finish_b");
        context.sendBroadcast(finishIntentB);
        Intent finishIntentC = new Intent("receiver_action_finish_c");
        context.sendBroadcast(finishIntentC);
    }

    /**
     * Replaces the spinner items with the current wifiList; the listener stores the picked item
     * text as the SSID to save.
     */
    private void refreshSpinner() {
        spinner.setItems(wifiList);
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                selectedSSID = item;
            }
        });
    }

    private boolean checkSelfPermissions(){
        // Before API 23 this returns true without asking. On newer versions only fine location is
        // checked, but both coarse and fine are requested. A false return means the scan waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//检查SDK版本
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION);
                return false;
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(SyrerixServerEvent message){
        // Code 103 is handled as a request timeout. It only hides the loading dialog and shows a
        // toast; the screen stays open.
        if(message.code == 103){
            SyrerixLog.d(TAG, "请求超时");
            hideLoadDialog();
            showShortToast(context.getString(R.string.common_request_timeout));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(SyrerixDeviceEvent message){//设备消息
        int code = message.code;
        // Codes 1007 and 1008 are handled the same way. The device is marked as rebooting before
        // the dialog is shown. Confirming the dialog disconnects the device and sends the finish
        // broadcasts.
        if(code == 1007 || code == 1008){
            SyrerixDeviceManager.instance().setDeviceReboot(params.devId);

            hideLoadDialog();
            showSingleAlertDialog(context.getString(R.string.dlg_network_switched), context.getString(R.string.dlg_confirm), (dialogInterface, i) -> {
                SyrerixDeviceManager.instance().disconnectDevice(params.devId);
                sendFinishActivity();
            });
        }
    }

    /**
     * Runs on the main thread because it changes the spinner. Names keep scan order, duplicates
     * included. An empty list leaves the spinner empty but still clears the scanning flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiMessageEvent(List<WifiBean> nearByWifiList){
        if (!isWifiScanning) {
            return;
        }
        wifiList.clear();
        for (WifiBean bean : nearByWifiList) {
            wifiList.add(bean.getWifiName());
        }

        refreshSpinner();
        hideLoadDialog();
        spinner.setItems(wifiList);
        // The touch listener consumes every touch, so this call is the only way the spinner list
        // opens.
        spinner.expand();
        isWifiScanning = false;
    }

    /**
     * Group and child ids are always 0 and hasStableIds is false. The observer methods store
     * nothing, so rows depend on the list view's own expand/collapse redraws.
     */
    private final ExpandableListAdapter lvAdapter = new ExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only the Wi-Fi group reports children (two); AP reports 0, so the list requests no
            // child views for it.
            if (groupPosition == GROUP_WIFI) {
                return CHILD_WIFI_ITEM_NUM;
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Views are reused through the tag. The check box is taken from isExpanded only when a
        // view is first inflated; after that, onGroupExpanded and onGroupCollapsed keep it in
        // sync. Each call reassigns the group's holder field, so it points at the most recently
        // bound view. The box is not clickable, so its state comes only from expansion.
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
            GroupViewHolder holder;
            if(convertView == null){
                holder = new GroupViewHolder();
                convertView = View.inflate(context, R.layout.layout_network_setting_group, null);
                holder.tv = (TextView)convertView.findViewById(R.id.tv);
                holder.cb = (SmoothCheckBox)convertView.findViewById(R.id.scb);
                holder.cb.setClickable(false);

                if(isExpanded){
                    holder.cb.setChecked(true, true);
                }
                convertView.setTag(holder);
            }else{
                holder = (GroupViewHolder)convertView.getTag();
            }

            if (groupPosition == GROUP_WIFI) {
                wifiGroupViewHolder = holder;
            } else if (groupPosition == GROUP_AP) {
                apGroupViewHolder = holder;
            }

            String groupName = groupList.get(groupPosition);
            holder.tv.setText(groupName);
            holder.cb.setClickable(false);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
            if (GROUP_AP == groupPosition) {
                return null;
            }

            // Child content is set up only at inflation. A reused convertView is returned
            // unchanged, so spinner and editWifiPassword keep referring to the views inflated
            // first.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_network_setting_child, null);
                TextView childTv = (TextView) convertView.findViewById(R.id.tv);

                if (groupPosition == GROUP_WIFI) {
                    String childTitle = "";
                    if (childPosition == CHILD_WIFI_ACCOUNT) {
                        childTitle = getResources().getString(R.string.setting_wifi_account);
                        spinner = (MaterialSpinner)convertView.findViewById(R.id.spinner);
                        spinner.setVisibility(View.VISIBLE);
                        // Returning true consumes every touch. On ACTION_UP, with no scan pending
                        // and permission already held, a scan starts. If permission is missing,
                        // the request is made instead and the scan starts from
                        // onRequestPermissionsResult.
                        spinner.setOnTouchListener((v, event) -> {
                            if(event.getAction() == MotionEvent.ACTION_UP && !isWifiScanning && checkSelfPermissions()){
                                showLoadDialog();
                                syrerixWifi.scanNearby();
                                isWifiScanning = true;
                            }
                            return true;
                        });
                    } else if (CHILD_WIFI_PASSWORD == childPosition) {
                        childTitle = getResources().getString(R.string.setting_wifi_pwd);
                        editWifiPassword = (EditText)convertView.findViewById(R.id.edit_text);
                        editWifiPassword.setVisibility(View.VISIBLE);
                        editWifiPassword.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    childTv.setText(childTitle);
                    childTv.setGravity(Gravity.CENTER_VERTICAL);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        // Only Wi-Fi transitions change the boxes: expanding Wi-Fi checks it and unchecks AP, and
        // collapsing does the reverse, so the two boxes show opposite states. A holder that has
        // not been drawn yet is skipped.
        @Override
        public void onGroupExpanded(int groupPosition){
            if(groupPosition == GROUP_WIFI){
                if(wifiGroupViewHolder != null){
                    wifiGroupViewHolder.cb.setChecked(true, true);
                }
                if(apGroupViewHolder != null){
                    apGroupViewHolder.cb.setChecked(false, true);
                }
            }
        }

        @Override
        public void onGroupCollapsed(int groupPosition){
            if(groupPosition == GROUP_WIFI){
                if(wifiGroupViewHolder != null){
                    wifiGroupViewHolder.cb.setChecked(false, true);
                }
                if(apGroupViewHolder != null){
                    apGroupViewHolder.cb.setChecked(true, true);
                }
            }
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    };

    private final View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The Wi-Fi branch needs a non-empty selectedSSID, but the password may be empty. When
            // isBindUser is 0 the non-bind call is used without cliId; otherwise params.cliId is
            // passed. In AP mode a request is sent only if the device is not already in AP mode.
            // The loading dialog stays up until a device event or the timeout event hides it.
            if (wifiGroupViewHolder.cb.isChecked()) {//设置wifi
                if(TextUtils.isEmpty(selectedSSID)){
                    showShortToast(context.getString(R.string.dlg_input_tips));
                    return;
                }

                wifiPassword = editWifiPassword.getText().toString();
                showLoadDialog();
                if(params.isBindUser.intValue() == 0){
                    SyrerixDeviceManager.instance().setDeviceWifiNotBindUser(selectedSSID, wifiPassword, params.devId);
                }else{
                    SyrerixDeviceManager.instance().setDeviceWifiBindUser(selectedSSID, wifiPassword, params.cliId, params.devId);
                }
            } else if (apGroupViewHolder.cb.isChecked()) {//设置AP
                if (!params.isApMode) {//当前非AP模式下切换到AP手机网络中微调修改wifi
                    showLoadDialog();
                    SyrerixDeviceManager.instance().setApMode(params.devId);
                } else {
                    showShortToast(context.getString(R.string.dlg_ap_mode_tips));
                }
            }
        }
    };

}
