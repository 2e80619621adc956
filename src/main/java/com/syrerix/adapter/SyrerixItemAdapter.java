/*
 * Shows a list of setting names and puts a check mark at the right of the row whose index equals
 * selectedItem. A tap stores the tapped index and passes the index and name to the SelectCallBack
 * but does not redraw, so the check mark moves only when updateIndex is called, which sets the
 * index and redraws all rows. selectedItem starts at 0, so the first row is checked until
 * updateIndex says otherwise.
 */
package com.syrerix.adapter;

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

public class SyrerixItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> list;
    private final SelectCallBack selectCallBack;
    private int selectedItem;
    private Context context;

    public SyrerixItemAdapter(List<String> list, SelectCallBack callback) {
        this.list = list;
        this.selectCallBack = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved for setDrawable, which needs resources to load the check mark.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_window_set, parent, false);
        return new ChooseHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChooseHolder) {
            ChooseHolder cHolder = (ChooseHolder) holder;
            if (position == selectedItem) {
                setDrawable(cHolder.item_setting_name, R.mipmap.ic_check_ok);
            } else {
                // Clearing is needed because holders are reused and may still carry the check mark
                // from another row.
                cHolder.item_setting_name.setCompoundDrawables(null, null, null, null);
            }
            cHolder.item_setting_name.setText(list.get(position));
        }
    }


    private void setDrawable(TextView textView, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Bounds are set to the minimum size so the icon is drawn, and it goes in the right-hand
        // slot of the text.
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, giving no rows.
        return list == null ? 0 : list.size();
    }

    public void updateIndex(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type, so one holder class serves every row.
        return 1;
    }

    private class ChooseHolder extends RecyclerView.ViewHolder {
        TextView item_setting_name;

        ChooseHolder(View itemView) {
            super(itemView);
            item_setting_name = (TextView) itemView.findViewById(R.id.item_setting_name);
            item_setting_name.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Only the stored index changes here; rows are rebound only after updateIndex or
                // another notify call.
                selectedItem = position;
                selectCallBack.setSelectedCallBack(selectedItem, list.get(selectedItem));
            });
        }
    }
}
