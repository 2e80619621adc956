/*
 * Shows a list of points entries in a RecyclerView, either as points-earned records or as
 * points-exchange history, and the one int passed to the constructor picks which for every row.
 * onCreateViewHolder uses that value to inflate one of two layouts. onBindViewHolder then tests
 * the holder's class to decide which fields to fill from the entry at that position. Row count and
 * data come from the list reference held in the constructor, so the caller must call notify
 * methods after changing that list.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.PointsListBean;
import com.syrerix.v720.R;

import java.util.List;

public class PointsRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Display mode: 1 means earned-points records, and any other value means exchange history.
     */
    private int type;
    /**
     * Same list object the caller passed in, not a copy.
     */
    private List<PointsListBean.PointsListItemBean> list;
    private Context context;

    public PointsRecordAdapter(int type, List<PointsListBean.PointsListItemBean> list, Context context) {
        this.list = list;
        this.type = type;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecordViewHolder) {
            RecordViewHolder recordHolder = (RecordViewHolder) holder;
            PointsListBean.PointsListItemBean item = list.get(position);
            // Entries whose notes equal this exact literal get one title, and every other note
            // gets the second title.
            if (item.getNotes().equals("签到视频广告激励")) {
                recordHolder.titleText.setText(context.getString(R.string.NAX_text_284));
            } else {
                recordHolder.titleText.setText(context.getString(R.string.NAX_text_285));

            }
            recordHolder.timeText.setText(item.getCreateTime());
            // Prefixes a plus sign, so 15 points shows as "+15".
            recordHolder.pointsText.setText("+" + item.getPoints());
        } else if (holder instanceof ExchangeHistoryHolder) {
            //积分兑换记录
            ExchangeHistoryHolder exchangeHolder = (ExchangeHistoryHolder) holder;
            PointsListBean.PointsListItemBean item = list.get(position);
            // The item id picks the row's background image and the title text, and the id "0002"
            // does not match "2". Ids outside these three leave the background and titles as they
            // were on the recycled view.
            if (item.getItemId().equals("2")) {
                exchangeHolder.tvProjectType.setBackgroundResource(R.mipmap.points_1);
                // Builds a label, two spaces, "3", then the day unit, e.g. "<label>  3<day>". The
                // same text goes into both title views.
                exchangeHolder.exchangeTitleTV.setText(context.getString(R.string.NAX_text_81) + "  3" + context.getString(R.string.day));
                exchangeHolder.exchangeTitleLeftTV.setText(context.getString(R.string.NAX_text_81) + "  3" + context.getString(R.string.day));
            } else if (item.getItemId().equals("1")) {
                exchangeHolder.tvProjectType.setBackgroundResource(R.mipmap.points_3);
                exchangeHolder.exchangeTitleTV.setText(context.getString(R.string.NAX_text_88) + "  " + context.getString(R.string.NAX_text_89));
                exchangeHolder.exchangeTitleLeftTV.setText(context.getString(R.string.NAX_text_88) + "  " + context.getString(R.string.NAX_text_89));
            } else if (item.getItemId().equals("0002")) {
                exchangeHolder.tvProjectType.setBackgroundResource(R.mipmap.points_2);
                exchangeHolder.exchangeTitleTV.setText(context.getString(R.string.NAX_text_86) + "  3" + context.getString(R.string.day));
                exchangeHolder.exchangeTitleLeftTV.setText(context.getString(R.string.NAX_text_86) + "  3" + context.getString(R.string.day));
            }

            // Date row reads "<label> : <createTime>".
            exchangeHolder.exchangeDateTV.setText(context.getString(R.string.NAX_text_60) + " : " + item.getCreateTime());

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Branches on the field, not on viewType. getItemViewType is not overridden, so viewType
        // is always 0 and every row gets the same holder type.
        if (type == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.points_item_record, parent, false);
            return new RecordViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exchange_history_item, parent, false);
            return new ExchangeHistoryHolder(view);
        }
    }


    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView pointsText;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            timeText = itemView.findViewById(R.id.time_text);
            pointsText = itemView.findViewById(R.id.points_text);
        }
    }

    public static class ExchangeHistoryHolder extends RecyclerView.ViewHolder {
        TextView exchangeTitleTV;
        public RelativeLayout tvProjectType;
        TextView exchangeTitleLeftTV;
        TextView exchangeDateTV;

        public ExchangeHistoryHolder(@NonNull View itemView) {
            super(itemView);
            exchangeTitleTV = itemView.findViewById(R.id.exchange_title_tv);
            tvProjectType = itemView.findViewById(R.id.exchange_bg_ll);
            exchangeTitleLeftTV = itemView.findViewById(R.id.exchange_title_left_tv);
            exchangeDateTV = itemView.findViewById(R.id.exchange_date_tv);
        }
    }
}
