/*
 * Bottom-sheet dialog that lists ROI records in a three-column grid through RoiAdapter and
 * switches that grid between normal and setting mode. The edit icon and the cancel text swap
 * visibility to show the active mode, and each switch pushes the current list and mode into the
 * adapter. Add and record taps from the adapter are forwarded unchanged to the OnClickListener set
 * on the dialog, so setOnClickListener must be called before the user taps a tile.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class RoiDialog extends Dialog implements View.OnClickListener {
    private OnClickListener myListener;
    private RecyclerView recyclerView;
    private RoiAdapter adapter;
    private List<DcMsgDataBean.RoiInfoBean.RoiDataBean> mDataList;
    private ImageView iv_roi_dismiss, iv_roi_edit;
    private TextView tv_roi_cancel;
    /**
     * Read only when the adapter is built; later switches in onClick go straight to the adapter
     * and leave this field as it was.
     */
    private boolean isSettingMode;
    private Context mContext;


    public RoiDialog(@NonNull Context context, List<DcMsgDataBean.RoiInfoBean.RoiDataBean> recordList, boolean editableRegion) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
        isSettingMode = editableRegion;
        // A null list becomes an empty one, so the adapter always has a list to count.
        if (recordList == null) {
            mDataList = new ArrayList<>();
        } else {
            mDataList = recordList;
        }

    }

    // 初始化RecyclerView
    private void initRecyclerView() {
        // Must run after setContentView, since the grid view comes from the dialog layout.
        recyclerView = findViewById(R.id.recyclerView);

        // 使用GridLayoutManager实现3列
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // 初始化适配器
        adapter = new RoiAdapter(mContext, mDataList, isSettingMode);
        recyclerView.setAdapter(adapter);

        // 添加item点击事件
        adapter.setOnItemClickListener(new RoiAdapter.OnItemClickListener() {

            @Override
            public void onAddClick() {
                myListener.onRoiAddClick();
            }

            @Override
            public void onDataItemClick(int position, DcMsgDataBean.RoiInfoBean.RoiDataBean bean, int type) {
                myListener.onRoiDataItemClick(position, bean, type);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_roi_dismiss) {
            dismiss();
        }
        // Entering setting mode hides the edit icon, shows cancel and rebinds the tiles with
        // delete icons and no add tile.
        if (v.getId() == R.id.iv_roi_edit) {
            iv_roi_edit.setVisibility(View.GONE);
            tv_roi_cancel.setVisibility(View.VISIBLE);
            updateData(mDataList, true);
        }
        // Leaving setting mode restores the edit icon and brings back the add tile when there are
        // fewer than six records.
        if (v.getId() == R.id.tv_roi_cancel) {
            iv_roi_edit.setVisibility(View.VISIBLE);
            tv_roi_cancel.setVisibility(View.GONE);
            updateData(mDataList, false);
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_roi);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);// 设置window窗口，显示的位置，此处底部
        window.setAttributes(lp);
        // Full width and content height, anchored to the bottom edge by the gravity set above.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCancelable(true); // 设置可以取消dialog
        setCanceledOnTouchOutside(true); // 设置点击dialog外的区域可以取消

        iv_roi_dismiss = findViewById(R.id.iv_roi_dismiss);
        iv_roi_edit = findViewById(R.id.iv_roi_edit);
        tv_roi_cancel = findViewById(R.id.tv_roi_cancel);
        iv_roi_dismiss.setOnClickListener(this);
        iv_roi_edit.setOnClickListener(this);
        tv_roi_cancel.setOnClickListener(this);
        // Called last, once the content view is set and the header views are wired.
        initRecyclerView();
    }


    // 提供设置点击监听的方法
    public void setOnClickListener(OnClickListener listener) {
        this.myListener = listener;
    }

    // 提供更新数据的方法
    public void updateData(List<DcMsgDataBean.RoiInfoBean.RoiDataBean> newList, boolean settingMode) {
        if (newList == null) {
            mDataList = new ArrayList<>();
        } else {
            mDataList = newList;
        }
        // Before onCreate there is no adapter, so the list is kept for initRecyclerView but settingMode
        // is dropped.
        if (adapter != null) {
            adapter.updateData(mDataList, settingMode);
        }

    }

    // 定义点击监听接口
    public interface OnClickListener {
        void onRoiAddClick();

        void onRoiDataItemClick(int position, DcMsgDataBean.RoiInfoBean.RoiDataBean record, int type);
    }
}
