/*
 * Shows a list of dated rows, and each row holds a nine-image grid built from that row's device
 * media. The constructor registers a Glide-based image loader through a static call on
 * AssNineGridView. On each bind a row gets a new grid adapter and the single shared listener. Call
 * setAssNiceGridViewListener before rows are bound so they pick up the listener.
 */
package com.syrerix.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.DateGridItemBean;
import com.syrerix.v720.R;

import java.util.List;

public class DateGridAdapter extends RecyclerView.Adapter<DateGridAdapter.DateGridViewHolder> {

    private Activity context;
    private List<DateGridItemBean> items;
    /**
     * One listener is shared by all rows; a row bound before it is set keeps null until it is
     * bound again.
     */
    public AssNiceGridViewListener assNiceGridViewListener;

    public DateGridAdapter(Activity context, List<DateGridItemBean> items) {
        this.context = context;
        this.items = items;

        // Static setter, so the loader is registered on the grid class rather than on one view.
        AssNineGridView.setImageLoader(new GlideImageLoader());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the caller's list reference instead of copying it, then redraws every row.
     */
    public void notifyDataSetChanged(List<DateGridItemBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setAssNiceGridViewListener(AssNiceGridViewListener assNiceGridViewListener) {
        this.assNiceGridViewListener = assNiceGridViewListener;
    }

    @Override
    public void onBindViewHolder(DateGridViewHolder viewHolder, int position) {
        DateGridItemBean vo = items.get(position);
        // A fresh grid adapter is built on each bind because recycled holders may have shown
        // another date's media.
        AssNineGridViewAdapter adapter = new AssNineGridViewAdapter(context, vo.getDeviceMedia());
        viewHolder.tvDate.setText(vo.getDate());
        viewHolder.nineGridView.setAdapter(adapter);

        viewHolder.nineGridView.setAssNiceGridViewListener(assNiceGridViewListener);

    }

    @Override
    public DateGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_date_grid, parent, false);
        return new DateGridViewHolder(view);
    }

    public static class DateGridViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        public AssNineGridView nineGridView;

        public DateGridViewHolder(View itemView) {
            super(itemView);

            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            nineGridView = (AssNineGridView) itemView.findViewById(R.id.angv);

        }
    }

}
