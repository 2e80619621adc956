/*
 * Grid of playback entries that shows the timestamp encoded in each file name and reports a tap,
 * with that file name, to the OnItemClickListener given at construction. Entries whose isCheck is
 * true get SkyBlue text on background_gradient_blue, and the others get the SDK's white on
 * background_gradient. A change to isCheck shows up only after the row is rebound.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.DevicePlaybackBean;
import com.syrerix.v720.R;

import java.util.List;

public class VideoPlaybackAdapter extends RecyclerView.Adapter<VideoPlaybackAdapter.GridViewHolder> {

    private final List<DevicePlaybackBean> data;

    private Context context;

    // 监听器回调接口
    public interface OnItemClickListener {
        void onItemClick(String fileName);
    }

    /**
     * Called without a null check on tap, so it must be set.
     */
    private OnItemClickListener listener;

    public VideoPlaybackAdapter(List<DevicePlaybackBean> data, OnItemClickListener listener, Context context) {
        this.data = data;
        this.listener = listener;
        this.context = context;
    }


    @NonNull
    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_playback, parent, false);
        return new GridViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
        String fileName = data.get(position).getFileName();
        // Requires a file name of at least 12 characters. Characters 0–3, 4–5 and 6–7 form the
        // first line with slashes between them, and 8–9 and 10–11 form a second line joined by a
        // colon; for example "123456789012" shows "1234/56/78" over "90:12".
        String dateTime =fileName.substring(0,4)+"/"+fileName.substring(4,6)+"/"+fileName.substring(6,8)
                +"\n"+fileName.substring(8,10)+":"+fileName.substring(10,12);
        holder.timeTV.setText(dateTime);
        // On each tap the listener reads the file name again from data, using the position
        // captured at bind.
        holder.timeTV.setOnClickListener(v -> listener.onItemClick(data.get(position).getFileName()));

        if (data.get(position).isCheck()){
            holder.timeTV.setTextColor(context.getColor(R.color.SkyBlue));
            holder.timeTV.setBackground(context.getDrawable(R.drawable.background_gradient_blue));
        }else {
            holder.timeTV.setTextColor(context.getColor(com.welnolor.sdk.R.color.white));
            holder.timeTV.setBackground(context.getDrawable(R.drawable.background_gradient));
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {
        TextView timeTV;

        public GridViewHolder(View itemView) {
            super(itemView);
            timeTV = itemView.findViewById(R.id.tv_day);
        }
    }
}
