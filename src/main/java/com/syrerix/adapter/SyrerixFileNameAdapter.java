/*
 * Shows a list of names followed by one footer row whose text says whether more pages can be
 * loaded. A tap on a name stores its index as the selection, reports the index and name to the
 * SelectCallBack and redraws every row, so the highlight moves to the tapped row. updateData
 * appends a page to the list and setHasMoreData switches the footer text, and both also redraw
 * every row. The Context saved in onCreateViewHolder is what the footer binding and setDrawable
 * read.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;
import com.syrerix.widget.aviplayer.tool.WkLog;

import java.util.List;

public class SyrerixFileNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> datas;
    /**
     * Index of the highlighted row; it starts at 0, so the first name is highlighted before any
     * tap.
     */
    private int mSelectedItem = 0;
    private SelectCallBack selectCallBack;
    /**
     * Public and read while binding the footer; assigning it directly skips the redraw that
     * setHasMoreData performs.
     */
    public boolean hasMoreData = true;
    private Context mContext;

    public SyrerixFileNameAdapter(List<String> datas, SelectCallBack selectCallBack) {
        this.datas = datas;
        this.selectCallBack = selectCallBack;
    }

    public class FooterHolder extends RecyclerView.ViewHolder {
        TextView hasMoreDataTv;

        FooterHolder(View itemView) {
            super(itemView);
            hasMoreDataTv = (TextView) itemView.findViewById(R.id.hasMoreDataTv);
        }
    }

    class ChooseHolder extends RecyclerView.ViewHolder {
        TextView videoName;

        ChooseHolder(View itemView) {
            super(itemView);
            videoName = (TextView) itemView.findViewById(R.id.videoName);
            videoName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mSelectedItem = position;
                    selectCallBack.setSelectedCallBack(mSelectedItem, datas.get(mSelectedItem));
                    // A full redraw is needed because the previously selected row and the new one
                    // both change colour, text colour and icon.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved here because onBindViewHolder and setDrawable need resources and only receive
        // holders.
        mContext = parent.getContext();
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
            return new ChooseHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_loadmore, parent, false);
            return new FooterHolder(v);
        }
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChooseHolder) {
            ChooseHolder cHolder = (ChooseHolder) holder;
            // The selection is an index, so after updateData appends rows the highlight stays at
            // the same position.
            if (position == mSelectedItem) {
                cHolder.videoName.setBackgroundColor(Color.parseColor("#2c6bae"));
                cHolder.videoName.setTextColor(Color.WHITE);
                setDrawable(cHolder.videoName, R.mipmap.ic_item_video_pressed);
            } else {
                cHolder.videoName.setBackgroundColor(Color.parseColor("#ffffff"));
                cHolder.videoName.setTextColor(Color.BLACK);
                setDrawable(cHolder.videoName, R.mipmap.ic_item_video);
            }
            // The label is the zero-based position followed by the name, for example position 2
            // with name "clip" gives "2、 clip".
            cHolder.videoName.setText(position + "、 " + datas.get(position));
        } else if (holder instanceof FooterHolder) {
            FooterHolder footerHolder = (FooterHolder) holder;
            Resources resources = mContext.getResources();
            // Footer text comes from string resources, switched by hasMoreData on every bind.
            if (hasMoreData) {
                footerHolder.hasMoreDataTv.setText(resources.getString(R.string.playback_up_loadmore));
            } else {
                footerHolder.hasMoreDataTv.setText(resources.getString(R.string.playback_load_finish));
            }
            WkLog.showLog("FooterHolder=" + position);
        }

    }

    // The position after the last item is the load-more footer
    @Override
    public int getItemViewType(int position) {
        // With three names, positions 0 to 2 are names and position 3 equals datas.size(), so it
        // gets type 1; an empty list shows only the footer at position 0.
        if (position == datas.size()) {
            return 1;
        }
        return 0;
    }

    public void updateData(List<String> pageData) {
        // Appends into the same list object the adapter was built with, so the caller's list grows
        // as well.
        datas.addAll(pageData);
        notifyDataSetChanged();
    }


    // One extra row for the footer
    @Override
    public int getItemCount() {
        return datas.size() + 1;
    }

    private void setDrawable(TextView textView, int resId) {
        Drawable drawable = mContext.getResources().getDrawable(resId);
        // A compound drawable is drawn within its bounds, so they are set to the drawable's
        // minimum size before it goes to the left of the text.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }
}
