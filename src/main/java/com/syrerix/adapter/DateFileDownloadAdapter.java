/*
 * Shows downloadable files grouped by hour: each outer row holds a time-range title and a nested
 * three-column grid. The grid's adapter, FileDownloadAdapter, receives the row's files, the shared
 * click listener and the row's position. setOnFdClickListener has to be called before rows are
 * bound, because the listener is passed into each nested adapter at bind time and a later change
 * reaches only rows bound afterwards.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.bean.DateFileDownloadBean;
import com.syrerix.v720.R;

import java.util.List;

public class DateFileDownloadAdapter extends BaseQuickAdapter<DateFileDownloadBean, DateFileDownloadAdapter.VH> {

    private Context context;
    private List<DateFileDownloadBean> list;

    public DateFileDownloadAdapter(@NonNull List<? extends DateFileDownloadBean> list, Context context) {
        super(list);
        this.context = context;
        this.list = (List<DateFileDownloadBean>) list;
    }

    /**
     * Shared by every nested grid and null until set.
     */
    private FileDownloadAdapter.OnFdClickListener fdClickListener;

    public void setOnFdClickListener(FileDownloadAdapter.OnFdClickListener fdClickListener) {
        this.fdClickListener = fdClickListener;
    }

    /**
     * Holds only the most recently created nested adapter, since each bind overwrites it.
     */
    private FileDownloadAdapter adapter;

    @Override
    protected void onBindViewHolder(@NonNull VH holder, int position, @Nullable DateFileDownloadBean item) {
        // A row whose file list is null skips all of the setup below.
        if (item.getFileList() != null) {
            // A new grid layout manager and nested adapter are built on every bind, with item
            // prefetch turned off for the inner grid.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 3);
            layoutManager.setItemPrefetchEnabled(false);
            holder.recyclerView.setLayoutManager(layoutManager);
            adapter = new FileDownloadAdapter(item.getFileList(), context, fdClickListener, holder.getPosition());
            holder.recyclerView.setAdapter(adapter);
            // The hour is the two characters four and three places from the end of the time
            // string, used for both ends of the range. A time ending in "1430" gives "14:00 -
            // 14:59", and a string shorter than four characters throws.
            holder.tv_file_time.setText(String.format("%s:00 - %s:59", item.getTime().substring(item.getTime().length() - 4,
                    item.getTime().length() - 2), item.getTime().substring(item.getTime().length() - 4,
                    item.getTime().length() - 2)));
        }

    }

    @Override
    @NonNull
    protected VH onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_date_file_download, parent, false);
        return new VH(inflate);
    }

    /**
     * Caches the row's title views and the nested list so they are looked up once per holder.
     */
    public class VH extends RecyclerView.ViewHolder {

        TextView tv_file_time, tv_file_date;
        public RecyclerView recyclerView;

        public VH(@NonNull View itemView) {
            super(itemView);
            tv_file_date = itemView.findViewById(R.id.tv_file_date);
            tv_file_time = itemView.findViewById(R.id.tv_file_time);
            recyclerView = itemView.findViewById(R.id.recyclerView);
        }
    }

}
