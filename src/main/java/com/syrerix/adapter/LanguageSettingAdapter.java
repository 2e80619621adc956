/*
 * Lists language entries in rows inflated from item_system_language, each showing the language
 * name and a checkbox icon that is visible only when the entry is selected. The list given to the
 * constructor is handed to the library base adapter, which drives binding and supplies each bean.
 */
package com.syrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.syrerix.bean.LanguageSettingBean;
import com.syrerix.v720.R;

import java.util.List;

public class LanguageSettingAdapter extends BaseQuickAdapter<LanguageSettingBean, QuickViewHolder> {
    private List<LanguageSettingBean> list;
    private Context context;
    public LanguageSettingAdapter(@NonNull List<LanguageSettingBean> list,Context context) {
        super(list);
        this.list = list;
        this.context = context;
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder quickViewHolder, int i, @Nullable LanguageSettingBean bean) {
        TextView tv_language = quickViewHolder.getView(R.id.tvLanguage);
        ImageView img_checkbox = quickViewHolder.getView(R.id.ivCheckbox);

        tv_language.setText(bean.getLanguage());
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
        // whether or not the entry is selected.
        img_checkbox.setVisibility(bean.isSelect() ? View.VISIBLE : View.INVISIBLE);

    }

    @NonNull
    @Override
    protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_system_language, viewGroup, false);
        return new QuickViewHolder(view);
    }
}
