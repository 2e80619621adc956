/*
 * Shows a two-button tip dialog whose title and body come from a string code given to the
 * constructor, and reports which button was tapped to an optional listener. The code is stored in
 * name and read once in onCreate to fill the layout's title and body views. Either button
 * dismisses the dialog and then calls the listener. setListener can be called before or after
 * show, because onClick reads mListener only when a tap happens.
 */
package com.syrerix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrerix.v720.R;

/**
 * @describe：常用弹窗
 */
public class TipHomeCommonDialog extends AlertDialog implements View.OnClickListener {


    /**
     * Selector code read in onCreate. The "" default matches no branch, so the one-argument
     * constructors leave the layout's own text in place.
     */
    String name = "";
    Context context;


    /**
     * Tap callback. It may be null, and then a tap only dismisses the dialog.
     */
    private ITipDialogListener mListener;

    /**
     * One callback per button: clickCancel for the left view and clickRight for the right view.
     * Each runs after dismiss, so the dialog is already closing when it is called.
     */
    public interface ITipDialogListener {
        void clickCancel();

        void clickRight();
    }

    public TipHomeCommonDialog(@NonNull Context context) {
        super(context);
    }

    protected TipHomeCommonDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Main constructor: name picks the message in onCreate. For example, "13" gives the title
     * ADD_reminder and the body setTing_Empty.
     */
    public TipHomeCommonDialog(@NonNull Context context, String name) {
        super(context);
        this.name = name;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Both branches dismiss first and then notify; any other view id is ignored.
        int id = v.getId();
        if (id == R.id.tv_home_common_left) {
            dismiss();
            if (mListener != null) {
                mListener.clickCancel();
            }
        } else if (id == R.id.tv_home_common_right) {
            dismiss();
            if (mListener != null) {
                mListener.clickRight();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four views below are looked up in dialog_home_common, so that layout must define all
        // four ids before the click listeners can be attached.
        setContentView(R.layout.dialog_home_common);

        TextView tv_home_common_tittle = (TextView) findViewById(R.id.tv_home_common_tittle);
        TextView tv_home_common_context = (TextView) findViewById(R.id.tv_home_common_context);
        TextView tv_home_common_left = (TextView) findViewById(R.id.tv_home_common_left);
        TextView tv_home_common_right = (TextView) findViewById(R.id.tv_home_common_right);

        tv_home_common_left.setOnClickListener(this);
        tv_home_common_right.setOnClickListener(this);

        // Codes are compared as exact strings, so "01" or " 1" match nothing and leave the layout
        // text. The pairs "1"/"2" and "3"/"4" show the same resources, and code "5" sets no text
        // at all.
        if (name.equals("1")) {//蓝牙没开
            tv_home_common_tittle.setText(R.string.permissionsTips_blue);
            tv_home_common_context.setText(R.string.permissionsTips_blueScanTips);
        } else if (name.equals("2")) {//蓝牙权限
            tv_home_common_tittle.setText(R.string.permissionsTips_blue);
            tv_home_common_context.setText(R.string.permissionsTips_blueScanTips);
        } else if (name.equals("3")) {//定位没开
            tv_home_common_tittle.setText(R.string.permissionsTips_location);
            tv_home_common_context.setText(R.string.permissionsTips_locationTips);
        } else if (name.equals("4")) {//定位权限
            tv_home_common_tittle.setText(R.string.permissionsTips_location);
            tv_home_common_context.setText(R.string.permissionsTips_locationTips);
        } else if (name.equals("5")) {//存储权限
        } else if (name.equals("10")) {//设备离线--设备列表
            tv_home_common_tittle.setText(R.string.native_live_disconnect);
            tv_home_common_context.setText(R.string.native_live_shutdown);
        } else if (name.equals("11")) {
            tv_home_common_tittle.setText(R.string.backPlay);
            // Code "11" clears the body on purpose, so only the backPlay title shows.
            tv_home_common_context.setText("");
        } else if (name.equals("12")) {//回放
            tv_home_common_tittle.setText(R.string.deviceRecord_tips);
            tv_home_common_context.setText(R.string.NAX_text_26);
        } else if (name.equals("13")) {//清空sd卡
            // From here on, most codes reuse the ADD_reminder title and change only the body
            // resource.
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.setTing_Empty);
        } else if (name.equals("14")) {//重启设备
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.setTing_restart);
        } else if (name.equals("15")) {//已停用AP模式
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.view_video_ap_54);
        } else if (name.equals("16")) {//无法保存截图
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_28);
        } else if (name.equals("17")) {//存储权限
            tv_home_common_tittle.setText(R.string.permissionsTips_storage);
            tv_home_common_context.setText(R.string.permission_settings_synopsis_03);
        } else if (name.equals("18")) {//SD卡转RAW失败，检测卡写保护是否开启
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.setTing_SDfail);
        } else if (name.equals("19")) {//删除消息
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.record_remove);
        } else if (name.equals("20")) {//配网相册权限
            tv_home_common_tittle.setText(R.string.permissionsTips_scan);
            tv_home_common_context.setText(R.string.permissionsTips_storageTips);
        } else if (name.equals("21")) {// 配网相机权限
            tv_home_common_tittle.setText(R.string.permissionsTips_camera);
            tv_home_common_context.setText(R.string.permissionsTips_cameraTips);
        }else if (name.equals("22")) {// 从图库选择图片时存储权限
            tv_home_common_tittle.setText(R.string.index_noPhoto);
            tv_home_common_context.setText(R.string.permissionsTips_storageTips);
        }else if (name.equals("23")) {
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.tapeSet_whetherOpen);
        }else if (name.equals("24")) {//切换云服务器
            tv_home_common_tittle.setText(R.string.NAX_text_346);
            tv_home_common_context.setText(R.string.NAX_text_347);
        } else if (name.equals("25")) {//云布防成功
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_377);
        } else if (name.equals("26")) {//定时定位成功
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_383);
        } else if (name.equals("27")) {//此设备cid与当前不一致，不能登录，是否更换并登录
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_429);
        } else if (name.equals("28")) {//开启云服务
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_470);
        } else if (name.equals("29")) {//开启省电模式提示
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_493);
        } else if (name.equals("30")) {//无法转换为灵敏度值，请点击取消进行重新自定义
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_508);
        } else if (name.equals("31")) {//切换设备服务器，是否确定
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_550);
        } else if (name.equals("32")) {//切换设备服务器，切换成功，点击确定关闭直播界面
            tv_home_common_tittle.setText(R.string.ADD_reminder);
            tv_home_common_context.setText(R.string.NAX_text_551);
        }


    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks, but taps still dismiss.
     */
    public void setListener(ITipDialogListener iTipDialogListener) {
        this.mListener = iTipDialogListener;
    }
}
