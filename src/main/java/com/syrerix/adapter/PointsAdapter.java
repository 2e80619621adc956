/*
 * Shows point records grouped under a date. Each row prints a PointsListBean's getCreateDate and
 * fills a nested RecyclerView with a new PointsRecordAdapter, built from that bean's getList, the
 * current type and the stored context. Binding reads the bean from list by position rather than
 * from the item argument; list is the same reference handed to the base adapter in the
 * constructor. setType only stores the value, so it affects rows bound afterwards, while
 * setHasMoreData and setLoading store their flags and redraw every row.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.bean.PointsListBean;
import com.syrerix.v720.R;

import java.util.List;

public class PointsAdapter extends BaseQuickAdapter<PointsListBean, PointsAdapter.DateViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * Passed unchanged to each PointsRecordAdapter created in onBindViewHolder; defaults to 1.
     */
    private int type = 1;
    private Context context;
    private List<PointsListBean> list;

    public PointsAdapter(@NonNull List<PointsListBean> data, Context context) {
        super(data);
        this.context = context;
        this.list = data;
    }


    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        notifyDataSetChanged();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onBindViewHolder(@NonNull DateViewHolder holder, int position, @Nullable PointsListBean item) {
        // Positions at or past the end of list are left unbound, so list.get cannot throw when the
        // base adapter reports more rows than list holds.
        if (position < list.size()) {
            holder.dateText.setText(list.get(position).getCreateDate());
            RecyclerView recyclerView = holder.recyclerView;
            // A fresh inner adapter on every bind means a recycled holder never keeps the previous
            // date's records.
            PointsRecordAdapter adapter = new PointsRecordAdapter(type, list.get(position).getList(),context);
            recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            recyclerView.setAdapter(adapter);
        }
    }

    @NonNull
    @Override
    protected DateViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.points_item_date, parent, false);
        return new DateViewHolder(mView);
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        RecyclerView recyclerView;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_text);
            recyclerView = itemView.findViewById(R.id.recycler_view_record);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }
}
