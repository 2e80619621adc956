/*
 * Shows one group's downloadable files as selectable rows; the group index comes from the
 * constructor. Selection lives on each bean in the shared list. A tap flips it, repaints the row's
 * background and checkbox at once, then tells the listener the file name, new state, group
 * position and row position. Rows that are not clickable ignore taps and instead show a status
 * text derived from the bean's num value.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.DateFileDownloadBean;
import com.syrerix.v720.R;

import java.util.List;

public class FileDownloadAdapter extends BaseQuickAdapter<DateFileDownloadBean.FileDownloadBean, QuickViewHolder> {

    private Context context;
    /**
     * The same list given to the base adapter. Toggling changes its beans in place, so the caller
     * sees selection changes through its own reference.
     */
    private List<DateFileDownloadBean.FileDownloadBean> fileList;
    private OnFdClickListener fdClickListener;
    /**
     * Group index chosen by the caller and echoed back as groupPosition in every onSelect call; it
     * is not the row index.
     */
    private int position;

    public FileDownloadAdapter(@NonNull List<DateFileDownloadBean.FileDownloadBean> list, Context context, OnFdClickListener fdClickListener, int position) {
        super(list);
        this.context = context;
        this.fileList = list;
        this.fdClickListener = fdClickListener;
        this.position = position;

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder quickViewHolder, int i, @Nullable DateFileDownloadBean.FileDownloadBean fileDownloadBean) {

        TextView tv_time_duration = quickViewHolder.getView(R.id.tv_time_duration);
        TextView tv_download_status = quickViewHolder.getView(R.id.tv_download_status);
        ImageView iv_checkbox = quickViewHolder.getView(R.id.iv_checkbox);
        RelativeLayout ll_item_fd = quickViewHolder.getView(R.id.ll_item_fd);
        TextView tv_time_num = quickViewHolder.getView(R.id.tv_time_num);
        // Paints from the stored selected flag so a recycled view shows this bean's state, not the
        // previous row's.
        if (fileList.get(quickViewHolder.getPosition()).isSelected()) {
            //选中
            ll_item_fd.setBackgroundResource(R.drawable.bg_item_fd_on);
            iv_checkbox.setImageResource(R.mipmap.fd_checkbox_on);
        } else {
            //未选中
            ll_item_fd.setBackgroundResource(R.drawable.bg_item_fd_off);
            iv_checkbox.setImageResource(R.mipmap.fd_checkbox_off);
        }
        // The name is captured at bind and reused in the tap callback and for the time label
        // below.
        String fileName = fileList.get(quickViewHolder.getPosition()).getFileName();
        ll_item_fd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-clickable rows return before any change, so their selected flag cannot be
                // altered from here.
                if (!fileList.get(quickViewHolder.getPosition()).isClickable()) return;
                // The views are repainted directly on tap instead of through a notify call, so the
                // row updates without being rebound.
                if (fileList.get(quickViewHolder.getPosition()).isSelected()) {
                    fileList.get(quickViewHolder.getPosition()).setSelected(false);
                    ll_item_fd.setBackgroundResource(R.drawable.bg_item_fd_off);
                    iv_checkbox.setImageResource(R.mipmap.fd_checkbox_off);
                } else {
                    ll_item_fd.setBackgroundResource(R.drawable.bg_item_fd_on);
                    iv_checkbox.setImageResource(R.mipmap.fd_checkbox_on);

                    fileList.get(quickViewHolder.getPosition()).setSelected(true);
                }
                // The listener gets the state after the flip: tapping an unselected row reports
                // true.
                if (fdClickListener != null)
                    fdClickListener.onSelect(fileName, fileList.get(quickViewHolder.getPosition()).isSelected(), position, quickViewHolder.getPosition());
            }
        });

        // Only a row that is both selected and not clickable hides its checkbox; every other
        // combination shows it.
        if (!fileList.get(quickViewHolder.getPosition()).isClickable() && fileList.get(quickViewHolder.getPosition()).isSelected()) {
            iv_checkbox.setVisibility(View.GONE);
        } else {
            iv_checkbox.setVisibility(View.VISIBLE);
        }

        // The last four characters become two pairs joined by a colon, e.g. a name ending "0915"
        // gives "09:15". substring needs the name to have at least four characters.
        tv_time_duration.setText(String.format("%s:%s", fileName.substring(fileName.length() - 4, fileName.length() - 2), fileName.substring(fileName.length() - 2)));

        int num = fileList.get(quickViewHolder.getPosition()).getNum();
        // num 101 marks success. Values 1 to 100 show as a percent, e.g. 42 gives "42%". Zero,
        // negatives and 101 show no percent text.
        boolean isSuccess = num == 101;
        tv_time_num.setText((num > 0 && num <= 100) ? (num + "%") : "");
        // Status text appears only on non-clickable rows: num of 0 or less picks one string and
        // 101 another. Clickable rows and values from 1 to 100 get empty text.
        if (!fileList.get(quickViewHolder.getPosition()).isClickable() && num <= 0) {    //待下载
            tv_download_status.setText(context.getString(R.string.NAX_text_232));
        } else if (!fileList.get(quickViewHolder.getPosition()).isClickable() && isSuccess) {   //下载成功
            tv_download_status.setText(context.getString(R.string.NAX_text_220));
        } else {       //其他状态不显示
            tv_download_status.setText("");
        }
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(context).inflate(R.layout.item_file_download, viewGroup, false);
        return new QuickViewHolder(mInflate);
    }

    /**
     * groupPosition is the constructor's position and listPosition is the row's position at tap
     * time.
     */
    public interface OnFdClickListener {
        void onSelect(String fileName, boolean isSelect, int groupPosition, int listPosition);
    }

}
