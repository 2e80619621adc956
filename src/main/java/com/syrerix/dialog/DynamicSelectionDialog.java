/*
 * Bottom-anchored list dialog that shows a title and string options, marks the option at
 * selectedIndex, and reports the tapped position through OnSelectedListener before closing.
 * onCreate inflates the layout, places the window, and fills a RecyclerView through
 * DynamicSelectionAdapter. The cancel text only dismisses and is hidden when needCancel is false.
 * insertChildView can also build the list by hand, as TextViews separated by dividers inside
 * option_container.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.adapter.DynamicSelectionAdapter;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.v720.R;

import java.util.List;

public class DynamicSelectionDialog extends Dialog {

    private String title;
    private TextView tv_title;
    private TextView tvCancel;
    /**
     * Kept by reference and handed straight to the adapter; its order defines the indices reported
     * to the listener.
     */
    private final List<String> options;
    private final OnSelectedListener listener;
    private RecyclerView recyclerView;
    private final int selectedIndex;   // 当前已选中的 index
    private boolean needCancel;

    public interface OnSelectedListener {
        void onSelected(int index);
    }

    public DynamicSelectionDialog(Context context, boolean needCancel, String title, List<String> options, int selectedIndex, OnSelectedListener listener) {
        super(context);
        this.title = title;
        this.options = options;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.needCancel = needCancel;
    }

    /**
     * Adds one TextView per option, each 150 px tall, plus a 1 px grey divider between neighbours.
     * The container's children therefore alternate option, divider, option.
     */
    private void insertChildView() {
        ViewGroup optionContainer = findViewById(R.id.option_container);
        int checkedColor = ContextCompat.getColor(getContext(), R.color.SkyBlue);
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(option);
            tv.setTextSize(16);
            tv.setTextColor(ContextCompat.getColor(getContext(), com.welnolor.sdk.R.color.black));
            tv.setGravity(Gravity.CENTER);
            tv.setMinHeight(80);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
            tv.setLayoutParams(layoutParams);
            int finalI = i;
            tv.setOnClickListener(v -> {
                this.listener.onSelected(finalI);
                dismiss();
            });
            optionContainer.addView(tv);
            // The divider is skipped after the last option, so n options produce 2n−1 children.
            if (i < options.size() - 1) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.parseColor("#D3D3D3"));
                ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(dividerParams);
                optionContainer.addView(divider);
            }
        }
        // A negative or too-large index, such as −1 for no selection, leaves every option in the
        // default black.
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            // Option i sits at child 2i because of the interleaved dividers. For example, with
            // three options, index 2 maps to child 4.
            TextView selectedView = (TextView) optionContainer.getChildAt(selectedIndex * 2);
            selectedView.setTextColor(checkedColor);
        }
    }

    /**
     * The adapter receives selectedIndex and marks the current choice itself. The click position
     * it reports is the option's index in the list.
     */
    private void intiRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        BaseQuickAdapter adapter = new DynamicSelectionAdapter(options, getContext(), selectedIndex);
        adapter.setOnItemClickListener((adapterSrc, view, position) -> {
            // If the helper rejects the click, nothing is reported and the dialog stays open.
            if (!AdapterClickSafeHelper.safeClickWithItem(adapterSrc, position)) return;
            if (this.listener != null) {
                this.listener.onSelected(position);
            }
            // Dismisses even when no listener was supplied, so a tap always closes the list.
            dismiss();
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dynamic_selection);
        tv_title = findViewById(R.id.tvTitle);
        tvCancel = findViewById(R.id.tvCancel);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the dialog at the bottom at full width and content height, over a transparent
        // window background.
        params.gravity = Gravity.BOTTOM; // 设置Dialog在视图的底部
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tv_title.setText(title);
        intiRecyclerView();

        tvCancel.setOnClickListener(v -> {
            dismiss();
        });
        // needCancel only decides visibility; the dismiss handler above is attached either way.
        if (needCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }
}
