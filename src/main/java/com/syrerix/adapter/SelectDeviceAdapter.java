/*
 * Lists devices, each row with a name line, an id line, a tip and a divider. The tip text and
 * color come from adapterType and deviceType, both fixed at construction, and in some branches
 * from the row's own device data. Every choice is either NAX_text_48 in Color.RED or NAX_text_47
 * in 0xFF10CA00. The divider is hidden on the last row.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.v720.R;

import java.util.List;

public class SelectDeviceAdapter extends BaseQuickAdapter<DeviceListBean.DeviceDataBean,SelectDeviceAdapter.VH> {

    private final Context context;
    private final List<DeviceListBean.DeviceDataBean> list;
    private final String deviceType;
    /**
     * Compared with "check_in" on every bind, so it must not be null.
     */
    private String adapterType;

    public SelectDeviceAdapter(@NonNull List<? extends DeviceListBean.DeviceDataBean> data, Context context, String deviceType, String adapterType) {
        super(data);
        this.context = context;
        this.list = (List<DeviceListBean.DeviceDataBean>) data;
        this.deviceType = deviceType;
        this.adapterType = adapterType;
    }

    @Override
    protected void onBindViewHolder(@NonNull VH holder, int position, @Nullable DeviceListBean.DeviceDataBean item) {

        //adapterType=check_in (入会逻辑下)
        if (adapterType.equals("check_in")){

            // In the check_in case deviceType is trimmed before comparing, so " 2 " matches "2". A
            // deviceType of "0002" marks every row with NAX_text_48 regardless of the device.
            if (deviceType.trim().equals("0002")){
                holder.tv_tips.setText(R.string.NAX_text_48);
                holder.tv_tips.setTextColor(Color.RED);
            }else if (deviceType.trim().equals("2")){
                // A null getDevicesType is treated like "monitor2" and gets NAX_text_47; any other
                // non-null value gets NAX_text_48.
                if (item.getDevicesType()!=null && !item.getDevicesType().equals("monitor2")){
                    holder.tv_tips.setText(R.string.NAX_text_48);
                    holder.tv_tips.setTextColor(Color.RED);
                }else {
                    holder.tv_tips.setText(R.string.NAX_text_47);
                    holder.tv_tips.setTextColor(0xFF10CA00);
                }

            }else {
                holder.tv_tips.setText(R.string.NAX_text_47);
                holder.tv_tips.setTextColor(0xFF10CA00);
            }

        }else {
            // Outside check_in only the id prefix decides: an id starting with "5c" gets
            // NAX_text_47, and any other id gets NAX_text_48.
            if (!item.getId().startsWith("5c")){
                holder.tv_tips.setText(R.string.NAX_text_48);
                holder.tv_tips.setTextColor(Color.RED);
            }else {
                holder.tv_tips.setText(R.string.NAX_text_47);
                holder.tv_tips.setTextColor(0xFF10CA00);
            }
        }

        // The name and id lines prepend the NAX_text_45 and NAX_text_46 strings to the raw values.
        String deviceNameText =context.getResources().getString(R.string.NAX_text_45)+item.getDevicesName();
        holder.tv_device_name.setText(deviceNameText);

        String deviceIdText =context.getResources().getString(R.string.NAX_text_46)+item.getId();
        holder.tv_device_id.setText(deviceIdText);



        // Compares against list, the constructor's list, to find the last row.
        if (position==list.size()-1){
            holder.split_line.setVisibility(View.GONE);
        }else {
            holder.split_line.setVisibility(View.VISIBLE);
        }

    }


    @NonNull
    @Override
    protected VH onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_device,parent,false);
        return new VH(view);
    }

    class VH extends RecyclerView.ViewHolder {
        TextView tv_device_name;
        TextView tv_device_id;
        TextView tv_tips;
        View split_line;

        public VH(@NonNull View itemView) {
            super(itemView);
            tv_device_name = itemView.findViewById(R.id.tv_device_name);
            tv_device_id = itemView.findViewById(R.id.tv_device_id);
            tv_tips = itemView.findViewById(R.id.tv_tips);
            split_line = itemView.findViewById(R.id.split_line);
        }
    }
}
