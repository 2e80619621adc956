/*
 * Shows a list of strings as single-choice rows in a RecyclerView, and only the row at
 * mSelectedItem carries a check icon after its text. The caller sets the starting row with
 * updateIndex before attaching the adapter. A tap on a row moves the selection, reports the row
 * index and its text through the SelectCallBack, then redraws every row so the old check mark
 * clears. A null list counts as empty.
 */
package com.syrerix.widget.dialog.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;

import java.util.List;

/**
 * popuwindow选择列表适配器
 */

public class PopuwindowItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> datas;
    private SelectCallBack selectCallBack;
    private Context mContext;
    /**
     * Index of the checked row; an index outside the list leaves every row unchecked.
     */
    private int mSelectedItem = 0;

    public PopuwindowItemAdapter(List<String> datas, SelectCallBack selectCallBack) {
        this.datas = datas;
        this.selectCallBack = selectCallBack;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for setDrawable, which needs resources while binding; RecyclerView creates a holder
        // before binding it, so the field is set by then.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_window_set, parent, false);
        return new ChooseHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChooseHolder) {
            ChooseHolder chooseHolder = (ChooseHolder) holder;
            //如果选中，显示图标
            if (position == mSelectedItem) {
                setDrawable(chooseHolder.item_setting_name, R.mipmap.ic_check_ok);
            } else {
                // Clearing is needed because holders are reused: a recycled row that once showed
                // the check would otherwise keep it.
                chooseHolder.item_setting_name.setCompoundDrawables(null, null, null, null);
            }
            chooseHolder.item_setting_name.setText(datas.get(position));
        }
    }

    private void setDrawable(TextView view, int resouce) {
        Drawable icon = mContext.getResources().getDrawable(resouce);
        // Compound drawables are drawn only once bounds are set; this uses the icon's own minimum
        // size.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        view.setCompoundDrawables(null, null, icon, null);
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    public void updateIndex(int selectedIndex) {
        mSelectedItem = selectedIndex;
        notifyDataSetChanged();
    }

    class ChooseHolder extends RecyclerView.ViewHolder {
        TextView item_setting_name;

        ChooseHolder(View view) {
            super(view);
            item_setting_name = (TextView) view.findViewById(R.id.item_setting_name);
            item_setting_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position can be NO_POSITION while the adapter is changing, so the click
                    // is dropped then instead of indexing the list.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mSelectedItem = position;
                    selectCallBack.setSelectedCallBack(mSelectedItem, datas.get(mSelectedItem));
                    notifyDataSetChanged();
                }
            });
        }
    }
}
