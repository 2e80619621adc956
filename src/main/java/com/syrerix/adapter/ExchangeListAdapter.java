/*
 * Shows point-exchange items. Each row has a name, a duration, a remark, the point cost with a
 * coin icon, and a background chosen by project type. Data arrives only through setDatas, which
 * replaces the list and redraws every row. Tapping a row's exchange button posts that row's item
 * on the default EventBus, so whichever screen handles the exchange has to subscribe to
 * ExchangeItemBean events to receive it.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.ExchangeItemBean;
import com.syrerix.v720.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExchangeListAdapter extends RecyclerView.Adapter<ExchangeListAdapter.ViewHolder> {

    /**
     * The list reference is held, not copied, so later changes to it show only after another
     * notify call.
     */
    private List<ExchangeItemBean> items;
    private Context context;

    public ExchangeListAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // items stay null until setDatas is called
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces the whole list, which may be null to show nothing.
     */
    public void setDatas(List<ExchangeItemBean> items){
        this.items = items;
        // notifyDataSetChanged rebinds every visible row, without item animations.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // items is non-null here, because RecyclerView binds only positions below getItemCount,
        // which is 0 while items is null.
        final ExchangeItemBean item = items.get(position);
        holder.tvProjectName.setText(item.getProjectName());
        holder.tvProjectDuration.setText(item.getProjectDuration());
        holder.tvProjectRemark.setText(item.getProjectRemark());
        // The cost shows as "x" followed by the number, for example "x50" for 50 points.
        holder.tvRequiredPoints.setText("x"+item.getRequiredPoints());
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.gold);
        if (drawable != null) {
            // The coin is scaled to 20dp, converted to pixels for the screen density, which gives
            // 60 px at density 3. Bounds have to be set because setCompoundDrawablesRelative uses
            // the drawable's existing bounds.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
            drawable.setBounds(0, 0, size, size);
            holder.tvRequiredPoints.setCompoundDrawablesRelative(drawable, null, null, null);
        }
        // Types 1, 2 and 3 each map to one background; any other type keeps the holder's previous
        // background.
        if (1 == item.getProjectType()){
            holder.tvProjectType.setBackgroundResource(R.mipmap.points_2);
        } else if (2 == item.getProjectType()){
            holder.tvProjectType.setBackgroundResource(R.mipmap.points_3);
        } else if (3 == item.getProjectType()){
            holder.tvProjectType.setBackgroundResource(R.mipmap.points_1);
        }
        holder.btnImmediateExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item itself is the event object, with no wrapper around it.
                EventBus.getDefault().post(item);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.welfare_exchange_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvProjectName;
        public TextView tvProjectDuration;
        public TextView tvProjectRemark;
        public TextView tvRequiredPoints;
        public RelativeLayout tvProjectType;
        public TextView btnImmediateExchange;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProjectName = (TextView) itemView.findViewById(R.id.tv_project_name);
            tvProjectDuration = (TextView) itemView.findViewById(R.id.tv_project_duration);
            tvProjectRemark = (TextView) itemView.findViewById(R.id.tv_project_remark);
            tvRequiredPoints = (TextView) itemView.findViewById(R.id.tv_required_points);
            tvProjectType = (RelativeLayout) itemView.findViewById(R.id.rl_project);
            btnImmediateExchange = (TextView) itemView.findViewById(R.id.btn_immediate_exchange);
        }
    }
}
