/*
 * Draws a row of step markers whose look depends only on each position relative to a progress
 * count; the ItemBean contents are never read. update rebuilds the list as maxCount empty
 * placeholders and may set count, and updateCount moves the count within 0..maxCount; both redraw
 * all rows. setParentWidth must be called before binding for each step to get an equal share of
 * the width.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.PrizeDrawPlanBean;
import com.syrerix.v720.R;

import java.util.List;

public class PrizeDrawPlanAdapter extends BaseQuickAdapter<PrizeDrawPlanBean.ItemBean, QuickViewHolder> {

    private Context context;
    private int parentWidth = 0;
    /**
     * Number of steps that share parentWidth; with parentWidth 1080 each item is 1080 / 5 = 216
     * pixels wide.
     */
    private int weight = 5;
    private final List<PrizeDrawPlanBean.ItemBean> list;

    /**
     * Step total set by update; updateCount rejects any count above it.
     */
    private int maxCount = 0;
    /**
     * Progress index: positions below it are drawn as done, and the one equal to it as current.
     */
    private int count = 0;

    public int getCount() {
        return count;
    }

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void update(int maxCount, int count) {

        // A count of 0 or less keeps the previous value, so update(maxCount, 0) cannot reset
        // progress. A negative maxCount skips both the rebuild and the redraw, so a count change
        // made that way stays hidden until the next refresh.
        if (count > 0) {
            this.count = count;
        }
        if (maxCount >= 0) {
            this.maxCount = maxCount;
            // The list passed to the constructor is emptied and refilled in place, since binding
            // only needs how many entries exist.
            list.clear();
            for (int i = 0; i < this.maxCount; i++) {
                PrizeDrawPlanBean.ItemBean item = new PrizeDrawPlanBean.ItemBean();
                list.add(item);
            }
            notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateCount(int count) {
        // count may equal maxCount, which marks every step done: with maxCount 5 and count 5,
        // positions 0 to 4 all satisfy position <= 4. Negative values are ignored.
        if (count > maxCount) return;

        if (count >= 0) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

    public PrizeDrawPlanAdapter(@NonNull List<PrizeDrawPlanBean.ItemBean> data, Context context) {
        super(data);
        this.context = context;
        this.list = data;
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_prize_draw_plan, parent, false);
        return new QuickViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable PrizeDrawPlanBean.ItemBean item) {

        View llPrizeDrawPlanItem = holder.getView(R.id.llPrizeDrawPlanItem);
        View vLineLeft = holder.getView(R.id.vLineLeft);
        View vLineRight = holder.getView(R.id.vLineRight);
        View rlPrizeDrawSetup = holder.getView(R.id.rlPrizeDrawSetup);
        ImageView ivPrizeDrawSetup = holder.getView(R.id.ivPrizeDrawSetup);


        // While parentWidth is still 0 the item keeps the width from its layout file.
        if (parentWidth > 0) {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.width = parentWidth / weight;
            llPrizeDrawPlanItem.setLayoutParams(ll);
        }


        //第一条数据线条特殊处理
        if (position == 0) {
            vLineLeft.setVisibility(View.INVISIBLE);
        } else {
            vLineLeft.setVisibility(View.VISIBLE);
        }
        //最后一条数据线条特殊处理
        if (position == list.size() - 1) {
            vLineRight.setVisibility(View.INVISIBLE);
        } else {
            vLineRight.setVisibility(View.VISIBLE);
        }

        // With no progress, position 0 is drawn like the current step and position 1 like the next
        // one, but every line uses 0xFFD1D5DB.
        if (count <= 0) {
            vLineLeft.setBackgroundColor(0xFFD1D5DB);
            vLineRight.setBackgroundColor(0xFFD1D5DB);

            switch (position) {
                case 0:
                    rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_red_bg_circle);
                    ivPrizeDrawSetup.setImageResource(R.drawable.nax_red_bg_circle_pd1);
                    break;
                case 1:
                    rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_gray_bg_circle_pd1);
                    ivPrizeDrawSetup.setImageResource(R.drawable.nax_gray_bg_circle_pd2);
                    break;
                default:
                    rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_gray_bg_circle_pd3);
                    ivPrizeDrawSetup.setImageResource(R.drawable.nax_gray_bg_circle_pd4);
                    break;
            }
        } else if (position <= count - 1) {
            rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_red_bg_circle);
            ivPrizeDrawSetup.setImageResource(R.mipmap.prize_draw_check);
            vLineLeft.setBackgroundColor(0xFFFF0000);
            vLineRight.setBackgroundColor(0xFFFF0000);
        } else if (position == count) {
            rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_red_bg_circle);
            ivPrizeDrawSetup.setImageResource(R.drawable.nax_red_bg_circle_pd1);
            vLineLeft.setBackgroundColor(0xFFFF0000);
            vLineRight.setBackgroundColor(0xFFD1D5DB);
        } else if (position == count + 1) {
            rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_gray_bg_circle_pd1);
            ivPrizeDrawSetup.setImageResource(R.drawable.nax_gray_bg_circle_pd2);
            vLineLeft.setBackgroundColor(0xFFD1D5DB);
            vLineRight.setBackgroundColor(0xFFD1D5DB);
        } else {
            rlPrizeDrawSetup.setBackgroundResource(R.drawable.nax_gray_bg_circle_pd3);
            ivPrizeDrawSetup.setImageResource(R.drawable.nax_gray_bg_circle_pd4);
            vLineLeft.setBackgroundColor(0xFFD1D5DB);
            vLineRight.setBackgroundColor(0xFFD1D5DB);
        }
    }

}
