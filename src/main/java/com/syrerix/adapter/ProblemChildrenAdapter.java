/*
 * Lists ChildrenBean entries by their getMenuName and reports taps on each row's help_item layout,
 * with the row position, to an optional onItemListener. setNewData swaps the list reference and
 * redraws all rows. The list must be non-null because getItemCount reads its size.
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

public class ProblemChildrenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CommonProblemBean.ProblemBean.ChildrenBean> list;

    private Context mContext;

    /**
     * May stay null; clicks are then ignored.
     */
    private onItemListener itemListener;

    public ProblemChildrenAdapter(List<CommonProblemBean.ProblemBean.ChildrenBean> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    public interface onItemListener {
        void onClick(View view, int position);
    }

    public void setItemListener(onItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setNewData(List<CommonProblemBean.ProblemBean.ChildrenBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates HelpViewHolder.
        HelpViewHolder viewHolder = (HelpViewHolder) holder;
        CommonProblemBean.ProblemBean.ChildrenBean bean = list.get(position);
        // A new listener is set on every bind, so the position it reports is the one from this
        // holder's latest bind; SuppressLint hides the lint check about capturing that position.
        viewHolder.helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onClick(v, position);
                }
            }
        });
        viewHolder.titleText.setText(bean.getMenuName());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help, parent, false);

        return new HelpViewHolder(view);
    }

    /**
     * Caches the title text view and the clickable row layout so binding avoids repeated view
     * lookups.
     */
    public static class HelpViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        LinearLayout helpItem;

        public HelpViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_help_title);
            helpItem = itemView.findViewById(R.id.help_item);
        }
    }

}
