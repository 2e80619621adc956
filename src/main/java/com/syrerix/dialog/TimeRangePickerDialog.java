/*
 * Bottom dialog with two wheels, each listing the 24 whole hours "00:00" to "23:00", for picking a
 * start and an end hour. The constructor splits an optional initial "start-end" string and fills
 * the hour list. onCreate applies the optional title and cancel label, gives both wheels one
 * shared adapter over that list, preselects the initial hours and wires the buttons. Confirm
 * passes the two selected hour strings to the listener, and cancel calls close(); both then
 * dismiss. Start and end are not compared.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class TimeRangePickerDialog extends Dialog {


    private List<String> hoursList;
    private OnTimeRangeSelectedListener listener;
    private WheelView leftWheelPicker;  // 左边滚轮
    private WheelView rightWheelPicker;  // 右边滚轮
    private TextView btnCancel;
    private TextView btnConfirm;
    private String initialLeftTime;
    private String initialRightTime;
    private String titleText;
    private String cancelText;

    /**
     * Passes null title and cancel text, so the layout's own labels stay.
     */
    public TimeRangePickerDialog(Context context, String initTime, OnTimeRangeSelectedListener listener) {
        this(context, initTime, null, null, listener);
    }

    public TimeRangePickerDialog(Context context, String initTime, String titleText, String cancelText, OnTimeRangeSelectedListener listener) {
        super(context);
        this.listener = listener;
        this.titleText = titleText;
        this.cancelText = cancelText;
        if (initTime != null && !initTime.isEmpty()) {
            // A dash at index 0 or no dash leaves both initial times null. "08:00-18:00" yields
            // "08:00" and "18:00".
            if (initTime.indexOf("-") > 0) {
                String[] times = initTime.split("-");
                this.initialLeftTime = times[0];
                this.initialRightTime = times[1];
            }
        }

        hoursList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Zero-padded, so 7 becomes "07:00". Initial times must match these strings exactly.
            hoursList.add(String.format("%02d:00", i));  // 全天小时
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_range_picker);

        // 设置对话框的宽度和高度
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;  // 设置对话框停留的位置
        // A transparent window background lets the layout's own background show at the bottom
        // edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // 初始化UI元素
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        leftWheelPicker = findViewById(R.id.leftWheelPicker);
        rightWheelPicker = findViewById(R.id.rightWheelPicker);
        TextView tv_time_range_Title = findViewById(R.id.tv_time_range_title);
        if (titleText != null && !titleText.isEmpty()) {
            tv_time_range_Title.setText(titleText);
        }
        if (cancelText != null && !cancelText.isEmpty()) {
            btnCancel.setText(cancelText);
        }

        // 使用自定义适配器
        WheelAdapter hourAdapter = new WheelAdapter<String>() {
            @Override
            public int getItemsCount() {
                return hoursList.size();
            }

            @Override
            public String getItem(int index) {
                return hoursList.get(index);
            }

            @Override
            public int indexOf(String o) {
                return hoursList.indexOf(o);
            }
        };

        leftWheelPicker.setAdapter(hourAdapter);
        rightWheelPicker.setAdapter(hourAdapter);

        // 设置默认显示的时间
        if (initialLeftTime != null) {
            // indexOf returns -1 for a time not in the list, such as "08:30" or "8:00".
            leftWheelPicker.setCurrentItem(hoursList.indexOf(initialLeftTime));
        }
        if (initialRightTime != null) {
            rightWheelPicker.setCurrentItem(hoursList.indexOf(initialRightTime));
        }

        // 配置滚轮效果，不循环滚动
        leftWheelPicker.setCyclic(false);
        rightWheelPicker.setCyclic(false);
        rightWheelPicker.setLineSpacingMultiplier(2.1f);
        leftWheelPicker.setLineSpacingMultiplier(2.1f);


        // Logs the two looked-up indices, which are -1 when the initial times were missing or
        // unmatched.
        Log.e("TimeRangePickerDialog", "onCreate: " + hoursList.indexOf(initialLeftTime) + " " + hoursList.indexOf(initialRightTime));

        // 按钮事件处理
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.close();
            }
            dismiss();  // 关闭对话框
        });

        btnConfirm.setOnClickListener(v -> {
            // 获取选中的起始时间和结束时间
            String startTime = hoursList.get(leftWheelPicker.getCurrentItem());
            String endTime = hoursList.get(rightWheelPicker.getCurrentItem());

            // 通过回调将结果返回给调用者
            if (listener != null) {
                listener.onTimeRangeSelected(startTime, endTime);
            }
            dismiss();  // 关闭对话框
        });


    }

    // 回调接口
    public interface OnTimeRangeSelectedListener {
        void close();

        void onTimeRangeSelected(String startTime, String endTime);
    }
}
