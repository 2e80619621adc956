/*
 * Shows only scan results whose SSID starts with the case-sensitive prefix "Nax_", in one
 * nearby-devices section. It uses the same bottom-sheet layout as the general Wi-Fi list. Results
 * from the constructor are rendered in onCreate, and initData rebuilds the list from a new scan.
 * The shared layout is adapted here by hiding the refresh button and replacing the title.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.WifiAdapter;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.bean.WifiListBean;
import com.syrerix.common.util.StringUtil;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class WifiNaxDialog extends Dialog implements View.OnClickListener {
    Context mContext;

    RecyclerView recyclerView;
    private List<WifiListBean> list = new ArrayList<>();
    private WifiAdapter adapter;
    private List<ScanResult> resultList = new ArrayList<>();

    /**
     * resultList stays empty, so onCreate only hides refresh and sets the title until initData
     * gets real results.
     */
    public WifiNaxDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;


    }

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
        // Needs recyclerView assigned above, and the inflated layout for the refresh-button and
        // title lookups.
        initData(resultList);

    }


    public WifiNaxDialog(@NonNull Context mContext, List<ScanResult> resultList) {
        super(mContext, R.style.ActionSheetDialogStyle);

        this.mContext = mContext;
        this.resultList = resultList;
    }

    public void initData(List<ScanResult> result) {
        if (result == null) {
            return;
        }
        // Prevents a repeated call from stacking a second section.
        if (!list.isEmpty()) {
            list.clear();
        }
        List<WifiInfoBean> oldList = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            ScanResult scanRe = result.get(i);
            if (StringUtil.isEmpty(scanRe.SSID)) {
                continue;
            }
            // The match is case-sensitive, so "NAX_1" is skipped; matching entries are not
            // deduplicated and carry an empty password.
            if (scanRe.SSID.startsWith("Nax_")) {
                oldList.add(new WifiInfoBean("1", scanRe.SSID, 1, ""));
            }

        }
        WifiListBean nearbyBean = new WifiListBean(mContext.getString(R.string.addDevice_blueDevice_connectingApDeviceNearby), oldList, true);

        // With no matching network the list stays empty and the adapter shows no section.
        if (!oldList.isEmpty())
            list.add(nearbyBean);


        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new WifiAdapter(list, mContext);
        recyclerView.setAdapter(adapter);

        // Done on every call, because the same layout inflated by the general Wi-Fi list keeps its
        // refresh button and title.
        findViewById(R.id.refresh).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.wifi_title)).setText(mContext.getString(R.string.nax_Steam_wifi_list));

    }


}
