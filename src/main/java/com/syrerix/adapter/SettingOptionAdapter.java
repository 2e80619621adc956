/*
 * Shows a list of option strings, one text row each, and passes the tapped row's index and string
 * to the callback given at construction. The adapter keeps the caller's list itself rather than a
 * copy, so a caller that changes that list has to notify the adapter.
 */
package com.syrerix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.widget.PlayerOpionPopuWindow;

import java.util.List;

public class SettingOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> datas;
    private final PlayerOpionPopuWindow.OptionValueSelectedCallBack optionValueSelectedCallBack;

    public SettingOptionAdapter(List<String> datas, PlayerOpionPopuWindow.OptionValueSelectedCallBack optionValueSelectedCallBack) {
        this.datas = datas;
        this.optionValueSelectedCallBack = optionValueSelectedCallBack;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_option, parent, false);
        return new ChooseHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChooseHolder) {
            ChooseHolder cHolder = (ChooseHolder) holder;
            // Rows map one-to-one onto datas, so the adapter position is used directly as the list
            // index.
            cHolder.optionValue.setText(datas.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    class ChooseHolder extends RecyclerView.ViewHolder {
        TextView optionValue;

        ChooseHolder(View itemView) {
            super(itemView);
            optionValue = (TextView) itemView.findViewById(R.id.optionValue);
            optionValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    // A tap that arrives while the holder is detached or its row is being removed
                    // has no position, so it is dropped instead of indexing the list with -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The callback receives the position and the string at that position from the
                    // current list.
                    optionValueSelectedCallBack.onSelected(adapterPosition,datas.get(adapterPosition));
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so onBindViewHolder only ever sees ChooseHolder instances.
        return 0;
    }
}
