/*
 * Lists Wi-Fi scan results in a full-width sheet at the bottom of the screen, in up to three
 * sections. The first section holds at most two networks with a saved password. The second holds
 * the remaining 2.4 GHz networks, with duplicate names removed. The third holds 5 GHz networks and
 * always comes last. Results passed to the constructor are rendered once onCreate has inflated the
 * layout, and initData can be called again with a fresh scan to rebuild every section; the refresh
 * button only posts an EventBus event and does not rescan by itself.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.WifiAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.bean.WifiListBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.StringUtil;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WifiListDialog extends Dialog implements View.OnClickListener {
    Context mContext;

    RecyclerView recyclerView;
    private List<WifiListBean> list = new ArrayList<>();
    private WifiAdapter adapter;
    private List<ScanResult> resultList = new ArrayList<>();

    /**
     * Leaves resultList empty, so onCreate shows only the empty 2.4 GHz section until initData is
     * called with real results.
     */
    public WifiListDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;


    }

    /**
     * Empty; nothing in this class registers the dialog as a click listener.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_list);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        //set layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Must come after recyclerView is assigned, because initData uses it and also looks up the
        // refresh button in the inflated layout.
        initData(resultList);
    }


    /**
     * Stores the caller's list reference as is; a null list makes initData return at once, so the
     * dialog stays empty.
     */
    public WifiListDialog(@NonNull Context mContext, List<ScanResult> resultList) {
        super(mContext, R.style.ActionSheetDialogStyle);

        this.mContext = mContext;
        this.resultList = resultList;

    }

    /**
     * Returns true at the first entry whose name equals ssid; entries with empty names are
     * skipped, so they never count as a match.
     */
    private boolean containName(List<WifiInfoBean> list, String ssid) {
        boolean contain = false;
        for (WifiInfoBean wifiListBean : list) {

            if (TextUtils.isEmpty(wifiListBean.getWifiName())) {
                continue;
            }
            if (wifiListBean.getWifiName().equals(ssid)) {
                contain = true;
                break;
            }

        }
        return contain;
    }

    /**
     * Keeps the first entry of each name, in the original order, and checks every entry against
     * the kept ones, so cost grows with the square of the size; for names A, B, A the result is A,
     * B.
     */
    private List<WifiInfoBean> noSameName(List<WifiInfoBean> list) {
        List<WifiInfoBean> newList = new ArrayList<>();

        for (WifiInfoBean wifiListBean : list) {

            if (!containName(newList, wifiListBean.getWifiName())) {
                newList.add(wifiListBean);
            }
        }
        return newList;
    }


    public void initData(List<ScanResult> result) {
        if (result == null) {
            return;
        }
        // Clearing stops a repeated call from stacking a second copy of each section.
        if (!list.isEmpty()) {
            list.clear();
        }


        List<WifiInfoBean> oldList = new ArrayList<>();
        List<WifiInfoBean> otherList = new ArrayList<>();
        List<WifiInfoBean> fiveGList = new ArrayList<>();

        for (int i = 0; i < result.size(); i++) {
            ScanResult scanRe = result.get(i);
            // Networks that report no SSID would otherwise give unnamed rows.
            if (StringUtil.isEmpty(scanRe.SSID)){
                continue;
            }
            if (scanRe.SSID.startsWith("NAX_") || scanRe.SSID.startsWith("Nax_")) {
                continue;
            }

            int wifiFreq = scanRe.frequency;
            // Frequency is in MHz, and 4000 falls between the 2.4 GHz band (about 2400 to 2500)
            // and the 5 GHz band; the name check also applies, so SSID "home-5g" at 2437 MHz is
            // upper-cased to "HOME-5G" and still lands here.
            if (wifiFreq >= 4000 || scanRe.SSID.toUpperCase().contains("-5G")) {
                fiveGList.add(new WifiInfoBean("5", scanRe.SSID, 2, ""));
                // 5 GHz entries skip both the saved-password lookup and the duplicate-name filter.
                continue;
            }
            String spSavePwd = SharedPreUtil.getString(scanRe.SSID, "");
            // Only the first two networks with a stored password fill the saved section; a third
            // one drops to the 2.4 GHz list with an empty password.
            if (!StringUtil.isEmpty(spSavePwd) && oldList.size() < 2) {//把历史连接的做个缓存，每次进来查询已连接的路由器
                oldList.add(new WifiInfoBean("1", scanRe.SSID, 1, spSavePwd));
            } else {
                otherList.add(new WifiInfoBean("3", scanRe.SSID, 1, ""));
            }
        }

        WifiListBean oldBean = new WifiListBean(mContext.getString(R.string.NAX_text_32), oldList, true);
        // Only the 2.4 GHz list is deduplicated; saved and 5 GHz entries keep every scan result.
        otherList = noSameName(otherList);//去除列表名称重复的路由器
        WifiListBean otherBean = new WifiListBean(mContext.getString(R.string.wifi_24g), otherList, true);
        WifiListBean fiveBean = new WifiListBean(mContext.getString(R.string.NAX_text_80), fiveGList, false);//5G必须固定在列表最底部

        if (!oldList.isEmpty()) {
            list.add(oldBean);
        }

        // Added even when empty, unlike the other two sections.
        list.add(otherBean);

        if (!fiveGList.isEmpty())
            list.add(fiveBean);


        // Each call builds a new adapter over the shared list and replaces the previous one.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new WifiAdapter(list, mContext);
        recyclerView.setAdapter(adapter);
        // Registered again on each call; a click posts an event with code 0 and an empty payload.
        findViewById(R.id.refresh).setOnClickListener(v -> {
            EventBus.getDefault().post(new AnyEventType("event_wifi_get_change", 0, ""));
        });


    }


}
