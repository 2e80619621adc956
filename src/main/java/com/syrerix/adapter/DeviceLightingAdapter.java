/*
 * Lists lighting options as rows with a title, a check mark shown only for selected items, and a
 * divider line hidden on the first row. The rows are inflated from item_device_lighting.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.DeviceLightingBeam;
import com.syrerix.v720.R;

import java.util.List;

public class DeviceLightingAdapter extends BaseQuickAdapter<DeviceLightingBeam, QuickViewHolder> {

    private final Context context;
    private List<DeviceLightingBeam> list;

    public DeviceLightingAdapter(@NonNull List<DeviceLightingBeam> list, Context context) {
        super(list);
        this.context = context;
        this.list = this.list;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable DeviceLightingBeam item) {
        View vLine = holder.getView(R.id.vLine);
        TextView tvTitle = holder.getView(R.id.tvTitle);
        ImageView ivCheckbox = holder.getView(R.id.ivCheckbox);
        tvTitle.setText(item.getName());
        // Visibility is set in both branches because holders are reused, so the check mark always
        // follows isSelected rather than a previous item.
        if (item.isSelected()) {
            ivCheckbox.setVisibility(View.VISIBLE);
        } else {
            ivCheckbox.setVisibility(View.GONE);
        }
        // recycled holders must show the divider again
        if (position == 0)
            vLine.setVisibility(View.GONE);
        else
            vLine.setVisibility(View.VISIBLE);
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the row keeps the parent's layout params while RecyclerView
        // adds the view itself.
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_device_lighting, parent, false);
        return new QuickViewHolder(inflate);
    }
}
