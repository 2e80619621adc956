/*
 * Lists text options and highlights the one at the selectIndex fixed at construction. Two specific
 * option strings get a wand icon and, when not selected, a dimmer text colour. Every other row
 * restores the icon visibility and text colours captured from the layout when a holder is
 * inflated, so recycled rows drop earlier styling.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.v720.R;

import java.util.List;

public class DynamicSelectionAdapter extends BaseQuickAdapter<String, QuickViewHolder>{

    private final Context context;
    private final int selectIndex;
    /**
     * Set in onCreateViewHolder; both fields keep their defaults until the first holder is
     * created, which always happens before that holder is bound.
     */
    private ColorStateList defaultTextColors;
    private int defaultIconVisibility;

    public DynamicSelectionAdapter(@NonNull List<? extends String> list, Context context, int selectIndex) {
        super(list);
        this.selectIndex = selectIndex;
        this.context = context;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable String item) {
        ImageView ivIcon = holder.getView(R.id.ivIcon);
        TextView tvContent = holder.getView(R.id.tvContent);
        tvContent.setText(item);
        // selectIndex is final, so changing the selection means building a new adapter; a value
        // outside the list highlights no row.
        if (selectIndex == position){
            tvContent.setTextColor(0xff236eff);
        } else {
            tvContent.setTextColor(defaultTextColors);
        }

        // The match is on localized string text, so it follows the resources of the current
        // locale.
        if (item.equals(context.getString(R.string.NAX_text_362)) || item.equals(context.getString(R.string.NAX_text_363))){
            ivIcon.setImageResource(R.mipmap.ai_super_magic_wand);
            ivIcon.setVisibility(View.VISIBLE);
            if (selectIndex != position) {
                tvContent.setTextColor(0x66666666);
            }
        } else {
            ivIcon.setVisibility(defaultIconVisibility);
        }
    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_dynamic_selection, parent, false);
        defaultTextColors = ((TextView) inflate.findViewById(R.id.tvContent)).getTextColors();
        defaultIconVisibility = inflate.findViewById(R.id.ivIcon).getVisibility();
        return new QuickViewHolder(inflate);
    }
}
