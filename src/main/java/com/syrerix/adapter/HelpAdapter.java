/*
 * Shows a list of problem entries as rows inflated from item_help, each displaying the entry's
 * menu name. A click on a row is forwarded, with the position the row was bound at, to a listener
 * set through setItemListener; clicks do nothing while none is set. setNewData swaps in a new list
 * and redraws every row.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.CommonProblemBean;
import com.syrerix.v720.R;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by getItemCount on every layout pass, so it must not be null; setNewData replaces this
     * reference rather than copying items into it.
     */
    private List<CommonProblemBean.ProblemBean> list;
    private Context context;
    public HelpAdapter(List<CommonProblemBean.ProblemBean> list, Context context){
        this.list = list;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a HelpViewHolder for every view type.
        HelpViewHolder helpViewHolder = (HelpViewHolder) holder;
        CommonProblemBean.ProblemBean problemBean = list.get(position);
        helpViewHolder.helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after binding still
                // receives clicks from rows already on screen.
                if (itemListener != null) {
                    itemListener.onClick(v, position);
                }
            }
        });
        helpViewHolder.titleText.setText(problemBean.getMenuName());

    }

    public static class HelpViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        LinearLayout helpItem;

        public HelpViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tv_help_title);
            helpItem = view.findViewById(R.id.help_item);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help, parent, false);
        return new HelpViewHolder(view);
    }

    public interface onItemListener {
        void onClick(View v, int position);
    }

    private onItemListener itemListener;

    public void setItemListener(onItemListener listener) {
        itemListener = listener;
    }

    public void setNewData(List<CommonProblemBean.ProblemBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }


}
