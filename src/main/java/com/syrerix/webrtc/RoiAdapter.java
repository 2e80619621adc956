/*
 * Shows ROI records as tiles in a RecyclerView, in one of two modes chosen by isSettingMode.
 * Outside setting mode, an extra "add" tile follows the records while there are fewer than six,
 * and tapping a record's image reports it. In setting mode every record gets a visible delete icon
 * and a drawable beside its name. Every tap goes to one OnItemClickListener as a position, the
 * record and a type code, and updateData swaps the list and the mode, then rebinds every row.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.v720.R;

import java.util.List;

public class RoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for record tiles; the add tile uses the literal 1 returned by getItemViewType.
     */
    private static final int TYPE_DATA = 0;
    private List<DcMsgDataBean.RoiInfoBean.RoiDataBean> items;
    private OnItemClickListener mListener;
    private Context context;
    /**
     * Read when counting and binding, so a change shows on screen only through updateData, which
     * triggers a full rebind.
     */
    private boolean isSettingMode;

    public RoiAdapter(Context context, List<DcMsgDataBean.RoiInfoBean.RoiDataBean> items, boolean isSettingMode) {
        this.context = context;
        this.items = items;
        this.isSettingMode = isSettingMode;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        int size = items.size();
        if (isSettingMode) {
            return size;
        }
        // Outside setting mode at most six tiles appear: 4 records give 5 (positions 0-3 data, 4
        // add), while 7 records give 6 data tiles and no add tile.
        return size < 6 ? (size + 1) : 6;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSettingMode) {
            return TYPE_DATA;
        }
        // Only the slot just past the last record can reach this, because getItemCount adds at
        // most one position beyond items.size().
        return position >= items.size() ? 1 : TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DataViewHolder) {
            // position indexes items directly, which holds because data tiles always come before
            // the add tile.
            final DcMsgDataBean.RoiInfoBean.RoiDataBean bean = items.get(position);
            DataViewHolder dViewHolder = (DataViewHolder) holder;
            dViewHolder.tv_roi_name.setText(bean.getName());
            dViewHolder.iv_roi_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0, an image tap, is reported only outside setting mode.
                    if (mListener != null && !isSettingMode) {
                        mListener.onDataItemClick(position, bean, 0);
                    }
                }
            });

            // Both branches set the delete icon and the name drawable, so a recycled holder never
            // keeps the look of the other mode; setting mode adds the drawable at the name's end
            // with 5px padding.
            if (isSettingMode) {
                dViewHolder.iv_roi_del.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.nax_mark);
                dViewHolder.tv_roi_name.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                dViewHolder.tv_roi_name.setCompoundDrawablePadding(5);
            } else {
                dViewHolder.iv_roi_del.setVisibility(View.INVISIBLE);
                dViewHolder.tv_roi_name.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }

            dViewHolder.iv_roi_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Type 1, a delete tap, is sent in either mode; outside setting mode the
                        // icon is invisible.
                        mListener.onDataItemClick(position, bean, 1);
                    }
                }
            });
            dViewHolder.tv_roi_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && isSettingMode) {
                        // Type 2, a name tap, is reported only in setting mode.
                        mListener.onDataItemClick(position, bean, 2);
                    }
                }
            });


        } else if (holder instanceof AddViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAddClick();
                    }
                }
            });
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_DATA) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_roi_data, parent, false);
            return new DataViewHolder(view);
        } else {
            // The add tile inflates the same layout as a record tile, but its holder binds none of
            // its child views, only a click on the whole item.
            View view = LayoutInflater.from(context).inflate(R.layout.item_roi_data, parent, false);
            return new AddViewHolder(view);
        }
    }

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_roi_name;
        public ImageView iv_roi_img, iv_roi_del;

        public DataViewHolder(View itemView) {
            super(itemView);
            tv_roi_name = itemView.findViewById(R.id.tv_roi_name);
            iv_roi_img = itemView.findViewById(R.id.iv_roi_img);
            iv_roi_del = itemView.findViewById(R.id.iv_roi_del);
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 定义点击监听接口
    public interface OnItemClickListener {
        /**
         * type is 0 for an image tap, 1 for the delete icon and 2 for the name; position is the
         * list index at bind time.
         */
        void onDataItemClick(int position, DcMsgDataBean.RoiInfoBean.RoiDataBean record, int type);

        void onAddClick();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    // 提供更新数据的方法
    public void updateData(List<DcMsgDataBean.RoiInfoBean.RoiDataBean> newList, boolean isSettingMode) {
        this.items = newList;
        this.isSettingMode = isSettingMode;
        // A full rebind applies the new mode and tile count to every row, and the click handlers
        // capture the new positions.
        notifyDataSetChanged();
    }

}
