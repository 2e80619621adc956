/*
 * Shows a list of option strings in a transparent popup that fills the screen height, wraps its
 * width and uses the right-fade animation. The constructor builds its content through initView,
 * which inflates the option layout and sets up a one-column grid RecyclerView with a top margin
 * before each item. The strings and the OptionValueSelectedCallBack are handed to
 * SettingOptionAdapter, so when onSelected fires depends on that adapter.
 */
package com.syrerix.widget.aviplayer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.SyrerixUtils;
import com.syrerix.adapter.SettingOptionAdapter;
import com.syrerix.sdk.R;

import java.util.List;

public class PlayerOpionPopuWindow extends PopupWindow {

    public PlayerOpionPopuWindow(Context context, List<String> dataList,OptionValueSelectedCallBack optionValueSelectedCallBack) {
        super(context);
        setContentView(initView(context, dataList,optionValueSelectedCallBack));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimationRightFade);
        // A fully transparent background is set; on older platform versions a PopupWindow
        // dismisses on outside touches only when it has a background.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * Spaces the option rows, using a margin converted once from 20dp to pixels for the given
     * context.
     */
    private class MyMarginDecoration extends RecyclerView.ItemDecoration {
        private final int margin;

        public MyMarginDecoration(Context context) {
            margin = SyrerixUtils.dp2px(context, 20.0F);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass set, so every item, including the first, gets
            // 20dp above it and nothing on any other side.
            outRect.set(0, margin, 0, 0);
        }
    }

    public View initView(Context context, List<String> dataList, OptionValueSelectedCallBack optionValueSelectedCallBack) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_option_window, null);
        RecyclerView recyclerview = view.findViewById(R.id.recyclerview_options);
        recyclerview.setHasFixedSize(true);

        // A span count of 1 makes the grid a single vertical column, like a plain list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 1);
        recyclerview.setLayoutManager(mLayoutManager);
        recyclerview.addItemDecoration(new MyMarginDecoration(context));
        SettingOptionAdapter recyclerviewAdapter = new SettingOptionAdapter(dataList, optionValueSelectedCallBack);
        recyclerview.setAdapter(recyclerviewAdapter);
        return view;
    }


    public interface OptionValueSelectedCallBack {
        void onSelected(int index,String optionDes);
    }


}
