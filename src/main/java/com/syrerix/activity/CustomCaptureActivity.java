/*
 * Runs a QR scanner screen on top of the XQRCode capture activity and adds a back button, a
 * flashlight toggle and decoding of a single image picked from the gallery. Both the live camera
 * scan and the gallery path end in handleAnalyzeSuccess, which returns the text in a result Intent
 * under "result_data" (with "result_type" set to 1) and finishes the screen. The flashlight
 * controls stay hidden until onCameraInitSuccess shows them and reads the current torch state into
 * mIsOpen. After that, switchFlashLight keeps the state by flipping the flag. The static start
 * overloads open the screen for a result from a Fragment or an Activity, with an optional theme.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.gyf.immersionbar.ImmersionBar;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.syrerix.common.util.GlideImageEngine;
import com.syrerix.common.util.PermissionsUtil;
import com.syrerix.common.util.RGBLuminanceSource;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.v720.R;
import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xqrcode.ui.CaptureActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

public class CustomCaptureActivity extends CaptureActivity implements View.OnClickListener {

    /**
     * Tracked flashlight state, read from XQRCode when the camera starts and flipped by each
     * toggle.
     */
    private boolean mIsOpen;
    private AppCompatImageView mIvFlashLight;
    private LinearLayout mIvFlashLightLL;
    /**
     * Kept as a field so the dialog's own listener callbacks can cancel it.
     */
    private TipHomeCommonDialog tipHomeCommonDialog;

    @Override
    protected int getCaptureLayoutId() {
        return R.layout.activity_custom_capture;
    }

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Writes 1 under "adMode" in shared preferences each time the screen is created.
        SharedPreUtil.saveInt(this, "adMode", 1);
    }

    @Override
    protected void beforeCapture() {
        // Only the back and gallery buttons are wired here; the flashlight views get their
        // listeners once the camera has started.
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_choose).setOnClickListener(this);
        mIvFlashLight = findViewById(R.id.iv_flash_light);
        mIvFlashLightLL = findViewById(R.id.mIvFlashLightLL);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(com.welnolor.sdk.R.color.black)
                .init();
        LinearLayout mLlFlashLight = findViewById(R.id.ll_flash_light);
        // Takes the height from the system display metrics, then places the flashlight row at 62%
        // of it, truncated to an int. For example, 2000 px gives a top margin of 1240 px.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int height = dm.heightPixels;
        double temp = height * 0.62;
        int margin = (int) temp;
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) mLlFlashLight.getLayoutParams();
        layout.topMargin = margin;
        mLlFlashLight.setLayoutParams(layout);
    }

    @Override
    protected void handleAnalyzeSuccess(Bitmap mBitmap, String result) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads these two extras in its onActivityResult.
        bundle.putInt("result_type", 1);
        bundle.putString("result_data", result);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCameraInitFailed() {
        /**
         * 相机初始化失败
         */
        mIvFlashLight.setVisibility(View.GONE);
        // Hides the flashlight icon and its container together, so there is no way to toggle the
        // torch without a working camera.
        mIvFlashLightLL.setVisibility(View.GONE);

    }

    @Override
    protected void onCameraInitSuccess() {
        /**
         * 相机初始化成功
         */
        mIvFlashLight.setVisibility(View.VISIBLE);
        mIvFlashLightLL.setVisibility(View.VISIBLE);
        // Syncs the flag with the real torch state so the first toggle switches it the right way.
        mIsOpen = XQRCode.isFlashLightOpen();
        refreshFlashIcon();
        mIvFlashLight.setOnClickListener(this);
        mIvFlashLightLL.setOnClickListener(this);

    }

    private void refreshFlashIcon() {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_choose:
                // The gallery is opened directly only when this check passes; otherwise the tip
                // dialog with tag 22 is shown, and its right button opens the gallery.
                if (!PermissionsUtil.checkCameraPermission(CustomCaptureActivity.this, 1)) {
                    openPermission(22);
                } else {
                    openGallery();
                }
                break;
            case R.id.iv_flash_light:
            // The icon and its container both toggle the torch.
            case R.id.mIvFlashLightLL:
                switchFlashLight();
                break;
            default:
                break;
        }
    }

    private void openGallery() {
        // The picker is limited to exactly one image, so onResult only needs the first entry; an
        // empty list and a cancel both do nothing.
        PictureSelector.create(CustomCaptureActivity.this).openGallery(SelectMimeType.ofImage()).setImageEngine(GlideImageEngine.createGlideEngine()).setMaxSelectNum(1).setMinSelectNum(1).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                if (!result.isEmpty()) {
                    LocalMedia localMedia = result.get(0);
                    String path = localMedia.getRealPath();
                    // Falls back to getPath when the picker gives no real file path.
                    if (path == null) {
                        path = localMedia.getPath();
                    }
                    Result qrResult = parseQRcodeBitmap(path);
                    if (qrResult == null) {
                        ToaskUtil.show(mContext, getString(R.string.no_qr_code_detected));
                    } else {
                        // Sends the gallery result through the same exit as a camera scan, with no
                        // bitmap. The text is the ZXing Result's toString, which is its decoded
                        // text.
                        handleAnalyzeSuccess(null, qrResult.toString());
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void openPermission(int tag) {
        // The tag goes to the dialog as a string, and clickRight compares it again to decide what
        // to do.
        tipHomeCommonDialog = new TipHomeCommonDialog(CustomCaptureActivity.this, tag + "");
        tipHomeCommonDialog.show();
        // The dialog is shown before its window is sized, centered and made transparent. It takes
        // the full width and ignores outside touches, so only its buttons close it.
        Objects.requireNonNull(this.tipHomeCommonDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                if (tag == 22) {
                    openGallery();
                }
            }
        });
    }

    //二维码点击选择功能识别的方法
    private Result parseQRcodeBitmap(String bitmapPath) {
        //解析二维码
        Hashtable<DecodeHintType, String> hs = new Hashtable<DecodeHintType, String>();
        // Tells the QR reader to decode the content bytes as UTF-8.
        hs.put(DecodeHintType.CHARACTER_SET, "utf-8");
        //获取到待解析的图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        //如果我们把inJustDecodeBounds设为true，那么BitmapFactory.decodeFile(String path, Options opt)
        // 并不会真的返回一个Bitmap给你，它仅仅会把它的宽，高取回来给你
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills options.outHeight and
        // options.outWidth; the returned bitmap is not used.
        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath, options);
        // 这里设置高度为400f
        float hh = 400f;
        // 缩放比
        int be = (int) (options.outHeight / hh);
        // The sample size is the height divided by 400, truncated. For example, 1000 px gives 2,
        // and anything under 400 px gives 0, which is clamped to 1.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(bitmapPath, options);
        // A path that cannot be decoded as an image ends here with null, and the caller shows the
        // no-QR-code toast.
        if (bitmap == null) {
            return null;
        }
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(binaryBitmap, hs);
        } catch (Exception e) {
            // A failed decode of any kind is turned into null and handled like an image with no
            // code.
            return null;
        }
    }

    private void switchFlashLight() {
        mIsOpen = !mIsOpen;
        try {
            XQRCode.switchFlashLight(mIsOpen);
            refreshFlashIcon();
        } catch (RuntimeException e) {
            // A torch error is only logged; the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * 启动二维码扫描页面
     *
     * @param fragment    上下文
     * @param requestCode 请求码
     */
    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), CustomCaptureActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动二维码扫描页面
     *
     * @param fragment    上下文
     * @param requestCode 请求码
     */
    public static void start(Fragment fragment, int requestCode, @StyleRes int theme) {
        Intent intent = new Intent(fragment.getContext(), CustomCaptureActivity.class);
        // Same as the two-argument form, plus the style resource under the capture theme extra
        // key.
        intent.putExtra("com.xuexiang.xqrcode.ui.KEY_CAPTURE_THEME", theme);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动二维码扫描页面
     *
     * @param activity    上下文
     * @param requestCode 请求码
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CustomCaptureActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动二维码扫描页面
     *
     * @param activity    上下文
     * @param requestCode 请求码
     */
    public static void start(Activity activity, int requestCode, @StyleRes int theme) {
        Intent intent = new Intent(activity, CustomCaptureActivity.class);
        // Same as the two-argument form, plus the style resource under the capture theme extra
        // key.
        intent.putExtra("com.xuexiang.xqrcode.ui.KEY_CAPTURE_THEME", theme);
        activity.startActivityForResult(intent, requestCode);
    }

}
