/*
 * Shows each String of the given list as one row, in the tv_version_update_content text view of
 * item_version_update_content.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.v720.R;

import java.util.List;

public class VersionUpdateContentAdapter extends BaseQuickAdapter<String, QuickViewHolder> {

    private List<String> list;
    private Context context;


    public VersionUpdateContentAdapter(@NonNull List<? extends String> data, Context context) {
        super(data);
        // Unchecked cast so the list can be stored as List<String>; binding uses the item argument
        // instead of this field.
        this.list = (List<String>) data;
        this.context = context;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable String item) {
        // holder.getView looks up the text view by id each time the row is bound.
        TextView tv_version_update_content = holder.getView(R.id.tv_version_update_content);
        tv_version_update_content.setText(item);
    }


    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_version_update_content, parent, false);
        return new QuickViewHolder(view);
    }

}
