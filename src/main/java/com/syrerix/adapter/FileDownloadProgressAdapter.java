/*
 * Renders one row per file download with a label, size, status line, state icon, progress bar and,
 * in dual mode, a per-row action button. Each bind reduces the item's status code and progress to
 * one state: success, failed, waiting or downloading. That state picks the text, color and icon.
 * The channel then decides whether the status text goes to the speed line or the hint line. The
 * action button hands the bound item to the listener, which decides what a tap means for that
 * state.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.FileDownloadProgressBean;
import com.syrerix.common.util.DownloadReasonUtil;
import com.syrerix.common.util.SizeFormatUtil;
import com.syrerix.v720.R;

import java.util.List;
import java.util.Locale;

public class FileDownloadProgressAdapter extends BaseQuickAdapter<FileDownloadProgressBean.FileDownloadMsgBean, QuickViewHolder> {

    /**
     * Literal label on the action button for rows that are neither done nor failed.
     */
    private static final String ACTION_CANCEL = "×";

    /**
     * When false, every row hides its action button and gets no click listener.
     */
    private final boolean dual;
    private OnItemActionListener itemActionListener;

    public interface OnItemActionListener {
        void onItemAction(FileDownloadProgressBean.FileDownloadMsgBean item);
    }

    public FileDownloadProgressAdapter(boolean dual, @NonNull List<? extends FileDownloadProgressBean.FileDownloadMsgBean> list) {
        super(list);
        this.dual = dual;
    }

    public void setOnItemActionListener(OnItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable FileDownloadProgressBean.FileDownloadMsgBean item) {
        // A null item leaves the recycled view as it was last bound.
        if (item == null) return;

        Context context = holder.itemView.getContext();
        String name = item.getFileName() == null ? "" : item.getFileName();

        TextView tvFileTime = holder.getView(R.id.tv_file_time);
        String title = item.getTitle();
        // Label order: a non-empty title first. Otherwise the last four characters of the name are
        // split into two pairs, e.g. "clip1230" gives "12:30". Names shorter than four characters
        // are shown whole, which keeps substring in range.
        if (title != null && !title.isEmpty()) {
            tvFileTime.setText(title);
        } else if (name.length() >= 4) {
            tvFileTime.setText(String.format("%s:%s",
                    name.substring(name.length() - 4, name.length() - 2),
                    name.substring(name.length() - 2)));
        } else {
            tvFileTime.setText(name);
        }

        LinearLayout llDownloadHint = holder.getView(R.id.ll_download_hint);
        TextView tvDownloadHint = holder.getView(R.id.tv_download_hint);
        TextView tvFileSize = holder.getView(R.id.tv_file_size);
        TextView tvSpeed = holder.getView(R.id.tv_speed);
        ImageView ivItemState = holder.getView(R.id.iv_item_state);
        View barContainer = holder.getView(R.id.ll_download_bar);
        ProgressBar progressBar = holder.getView(R.id.progressBar);
        TextView tvItemAction = holder.getView(R.id.tv_item_action);

        int channel = item.getChannel();
        long totalBytes = item.getFileSize();
        // A size of zero or less clears the size text instead of formatting zero.
        tvFileSize.setText(totalBytes > 0 ? SizeFormatUtil.format(totalBytes) : "");

        int status = item.getStatus();
        int progress = item.getProgress();
        // status: 0 downloading, 1 waiting, 2 failed, 3 done
        boolean success = status == 3
                || progress >= 100;
        // Progress of 100 or more counts as success whatever the status, so status 2 with progress
        // 100 renders as done, not failed. Downloading needs status 0 and no success.
        boolean downloading = !success && status == 0;

        String statusText;
        int statusColor;
        int stateIconRes;
        if (success) {
            statusText = context.getString(R.string.NAX_text_543);
            statusColor = context.getColor(R.color.nax_green);
            stateIconRes = R.mipmap.ic_check_ok;
        } else if (status == 2) {
            statusText = DownloadReasonUtil.text(context, item.getReason());
            statusColor = context.getColor(sg.bigo.ads.R.color.red);
            stateIconRes = R.mipmap.update_fail;
        } else if (status == 1) {
            statusText = context.getString(R.string.NAX_text_232);
            statusColor = context.getColor(R.color.textColor3);
            stateIconRes = 0;
        } else {
            // Status 0 and any unknown code reach this branch. Downloaded bytes are estimated from
            // the percent in long arithmetic, e.g. 2,000,000 bytes at 35 gives 700,000.
            long downloaded = totalBytes > 0 ? totalBytes * progress / 100L : 0L;
            statusText = String.format(Locale.getDefault(), "%d%% · %s / %s · %d KB/s",
                    progress,
                    SizeFormatUtil.format(downloaded),
                    SizeFormatUtil.format(totalBytes),
                    item.getKbs());
            statusColor = context.getColor(R.color.textColor3);
            stateIconRes = 0;
        }

        // Channel 0 or above: the hint shows a channel label (1 picks one string, any other
        // non-negative value the other) and the status moves to the speed line. A negative channel
        // puts the status in the hint and hides the speed line.
        if(channel >= 0){
            llDownloadHint.setVisibility(View.VISIBLE);
            tvDownloadHint.setVisibility(View.VISIBLE);
            tvDownloadHint.setText(context.getString(
                    channel == 1 ? R.string.NAX_text_523 : R.string.NAX_text_522));
            tvDownloadHint.setTextColor(context.getColor(R.color.textColor1));
            tvSpeed.setVisibility(View.VISIBLE);
            tvSpeed.setText(statusText);
            tvSpeed.setTextColor(statusColor);
        } else {
            llDownloadHint.setVisibility(View.VISIBLE);
            tvDownloadHint.setVisibility(View.VISIBLE);
            tvDownloadHint.setText(statusText);
            tvDownloadHint.setTextColor(statusColor);
            tvSpeed.setVisibility(View.GONE);
        }

        // An icon resource of 0 means no icon. Only the success check mark is tinted with the
        // status color.
        if (stateIconRes != 0) {
            ivItemState.setVisibility(View.VISIBLE);
            ivItemState.setImageResource(stateIconRes);
            if (stateIconRes == R.mipmap.ic_check_ok) {
                ivItemState.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
            } else {
                // The filter is cleared because a recycled ImageView may still carry the tint from
                // an earlier success row.
                ivItemState.clearColorFilter();
            }
        } else {
            ivItemState.setVisibility(View.GONE);
        }

        // The bar shows only while downloading; waiting, failed and done rows hide it. Success
        // sets the bar to 100 even when the reported progress is lower.
        boolean showProgress = downloading;
        barContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressBar.setProgress(success ? 100 : progress);

        // Button text follows the state: success gets one label, failed (status 2) a retry label,
        // and every other state the cancel mark.
        if (dual) {
            tvItemAction.setVisibility(View.VISIBLE);
            if (success) {
                tvItemAction.setText(R.string.index_confirmLook);
                tvItemAction.setTextColor(context.getColor(R.color.blue));
            } else if (status == 2) {
                tvItemAction.setText(R.string.addDevice_blueDevice_connectingApDeviceRetry);
                tvItemAction.setTextColor(context.getColor(R.color.blue));
            } else {
                tvItemAction.setText(ACTION_CANCEL);
                tvItemAction.setTextColor(context.getColor(R.color.textColor3));
            }
            // The listener is reset on every bind, so a recycled row calls back with the item
            // bound now, not a stale one.
            tvItemAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemActionListener != null) {
                        itemActionListener.onItemAction(item);
                    }
                }
            });
        } else {
            tvItemAction.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file_download_progress, parent, false);
        return new QuickViewHolder(view);
    }
}
