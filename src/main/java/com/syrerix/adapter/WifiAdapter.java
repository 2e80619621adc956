/*
 * Binds each WifiListBean to one inflated title row and fills that row's container with one plain
 * TextView per network, built in code. Only isAdd() decides how a group's networks behave: true
 * gives black rows that post the event when tapped, false gives grey rows with no click handler.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.bean.WifiListBean;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * One row per Wi-Fi group: its title, then its networks. A tap on a network of a group that may be
 * added posts "event_wifi_check" with that network; the others (5G) are shown grey.
 */
public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.ViewHolder> {
    private final List<WifiListBean> list;
    private final Context context;

    public WifiAdapter(List<WifiListBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wifi_title, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiListBean bean = list.get(position);
        holder.title.setText(bean.getTitle());
        // A recycled holder still has the previous group's rows, so they are cleared first.
        // Without this, rows would pile up as the list scrolls.
        holder.wifiList.removeAllViews();
        for (WifiInfoBean wifi : bean.getWifiInfo()) {
            TextView row = new TextView(context);
            // 12dp of padding on every side, e.g. 36 px at density 3.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setText(wifi.getWifiName());
            if (bean.isAdd()) {
                // Each tap posts, on the default EventBus, an AnyEventType carrying the key
                // "event_wifi_check", code 0 and the WifiInfoBean of that row.
                row.setOnClickListener(v -> EventBus.getDefault().post(new AnyEventType("event_wifi_check", 0, wifi)));
                row.setTextColor(Color.BLACK);
            } else {
                row.setTextColor(Color.GRAY);
            }
            holder.wifiList.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout wifiList;

        ViewHolder(View itemView) {
            super(itemView);
            // rl_wifi must be a LinearLayout in item_wifi_title, or this assignment throws
            // ClassCastException when the holder is created.
            title = itemView.findViewById(R.id.tv_wifi_title);
            wifiList = itemView.findViewById(R.id.rl_wifi);
        }
    }
}
