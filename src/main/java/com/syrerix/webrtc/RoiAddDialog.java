/*
 * Dialog that shows an ROI name with a cover image for one device and reports cancel, confirm and
 * name taps to an ITipDialogListener. The name and device id given at construction are shown in
 * onCreate, where the cover is looked up in the local album database and decoded from a Base64
 * string. updateData and updateAlbum change the views later and leave them untouched while they
 * are not yet created.
 */
package com.syrerix.webrtc;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerix.bean.AlbumBean;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.v720.R;

public class RoiAddDialog extends AlertDialog implements View.OnClickListener {
    private ITipDialogListener mListener;
    private TextView tv_roi_name;
    private ImageView iv_roi_img;
    private String name = "";
    private String devId;
    private Context context;

    /**
     * This constructor leaves devId unset and name empty, and onCreate passes both to the album
     * lookup as they are.
     */
    public RoiAddDialog(Context context) {
        super(context);
    }



    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_roi_left) {
            dismiss();
            if (mListener != null) {
                mListener.clickCancel();
            }
        } else if (viewId == R.id.tv_roi_right) {
            dismiss();
            if (mListener != null) {
                mListener.clickRight(tv_roi_name.getText().toString());
            }
        } else if (viewId == R.id.tv_roi_name) {
            // Tapping the name reports the current text without dismissing, unlike the two
            // buttons, which dismiss before calling the listener.
            if (mListener != null) {
                mListener.clickMin(tv_roi_name.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_roi_add);
        TextView leftBtn = findViewById(R.id.tv_roi_left);
        TextView rightBtn = findViewById(R.id.tv_roi_right);
        tv_roi_name = findViewById(R.id.tv_roi_name);
        iv_roi_img = findViewById(R.id.iv_roi_img);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        tv_roi_name.setOnClickListener(this);
        tv_roi_name.setText(name);
        updateAlbum(name);
    }

    public RoiAddDialog(Context context, String name,String devId) {
        super(context, R.style.ActionSheetDialogStyle);
        this.name = name;
        this.context = context;
        this.devId = devId;
    }

    public interface ITipDialogListener {
        void clickCancel();

        void clickRight(String name);

        void clickMin(String name);
    }

    public void setListener(ITipDialogListener listener) {
        this.mListener = listener;

    }

    public void updateAlbum(String name) {
        AlbumBean bean = MyDbHelper.getAlbumPath(devId, name);
        // With no record found or an empty cover string, the image view is left unchanged.
        if (bean != null && !bean.getCoverPath().isEmpty()) {
            if (iv_roi_img != null) {
                // 将字符串转换为字节数组
                byte[] bytes = Base64.decode(bean.getCoverPath(), Base64.DEFAULT);
                // 将字节数组转换为Bitmap对象
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                iv_roi_img.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Changes only the shown text; the name field and the image stay as they were, so updateAlbum
     * must also be called to refresh the cover.
     */
    public void updateData(String name) {
        if (tv_roi_name != null) {
            tv_roi_name.setText(name);
        }

    }
}
