/*
 * Draws a vertical list of firmware update stages. Each row has an icon, a title, an optional
 * status and description, and a connector line toward the next stage. Each stage's numeric state
 * picks a title color, status color, icon and line color. The line is hidden on the last row so
 * the chain ends at the final stage.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.FirmwareUpdateStageBean;
import com.syrerix.v720.R;

import java.util.List;

public class FirmwareUpdateStageAdapter extends BaseQuickAdapter<FirmwareUpdateStageBean, QuickViewHolder> {

    /**
     * ARGB values with full alpha, written as constants rather than color resources, so they do
     * not follow theme changes.
     */
    private final int COLOR_TITLE_COMPLETED = 0xFF202124;
    private final int COLOR_STATUS_COMPLETED = 0xFF16B957;
    private final int COLOR_RUNNING = 0xFF3D5AFE;
    private final int COLOR_PENDING = 0xFF9A9BA3;
    private final int COLOR_FAILED = 0xFFFF4646;
    private final int COLOR_LINE_COMPLETED = 0xFF34C759;
    private final int COLOR_LINE_DEFAULT = 0xFFECECF2;

    public FirmwareUpdateStageAdapter(@NonNull List<? extends FirmwareUpdateStageBean> list) {
        super(list);
    }

    /**
     * Compares against the current item count. An empty list returns false instead of matching
     * position -1.
     */
    private boolean isLastPosition(int pos) {
        if (!getItems().isEmpty()) {
            return getItems().size() - 1 == pos;
        }
        return false;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable FirmwareUpdateStageBean bean) {
        if (bean == null) {
            return;
        }

        ImageView ivStageIcon = holder.getView(R.id.iv_stage_icon);
        View lineView = holder.getView(R.id.view_stage_line);
        TextView tvTitle = holder.getView(R.id.tv_stage_title);
        TextView tvStatus = holder.getView(R.id.tv_stage_status);
        TextView tvDesc = holder.getView(R.id.tv_stage_desc);

        tvTitle.setText(bean.getTitle());
        tvDesc.setText(bean.getDesc());
        tvStatus.setText(bean.getStatus());
        // TextUtils.isEmpty treats null and "" alike, so rows without a description or status
        // collapse those views.
        tvDesc.setVisibility(TextUtils.isEmpty(bean.getDesc()) ? View.GONE : View.VISIBLE);
        tvStatus.setVisibility(TextUtils.isEmpty(bean.getStatus()) ? View.GONE : View.VISIBLE);

        // state: 1 running, 2 completed, 3 failed, otherwise pending
        int state = bean.getState();
        int titleColor;
        int statusColor;
        int iconRes;
        // The line stays the default gray unless the stage is completed or failed; a running stage
        // keeps the gray line.
        int lineColor = COLOR_LINE_DEFAULT;
        // States other than 1, 2 and 3, such as 0 or 4, fall to the pending colors and the off
        // icon.
        switch (state) {
            case 2:
                titleColor = COLOR_TITLE_COMPLETED;
                statusColor = COLOR_STATUS_COMPLETED;
                lineColor = COLOR_LINE_COMPLETED;
                iconRes = R.mipmap.firmware_update_ok;
                break;
            case 1:
                titleColor = COLOR_RUNNING;
                statusColor = COLOR_RUNNING;
                iconRes = R.drawable.firmware_update_stage_running;
                break;
            case 3:
                titleColor = COLOR_FAILED;
                statusColor = COLOR_FAILED;
                lineColor = COLOR_FAILED;
                iconRes = R.mipmap.firmware_update_fail;
                break;
            default:
                titleColor = COLOR_PENDING;
                statusColor = COLOR_PENDING;
                iconRes = R.mipmap.firmware_update_off;
                break;
        }

        tvTitle.setTextColor(titleColor);
        tvStatus.setTextColor(statusColor);
        ivStageIcon.setImageResource(iconRes);
        lineView.setBackgroundColor(lineColor);
        // INVISIBLE rather than GONE keeps the line's space, so the last row is laid out like the
        // others.
        lineView.setVisibility(isLastPosition(position) ? View.INVISIBLE : View.VISIBLE);
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_firmware_update_stage, parent, false);
        return new QuickViewHolder(view);
    }
}
