/*
 * Shows the share options for one device, which arrives in the launching intent. On the first
 * window focus it requests a share code with the token, the device id and a "1" or "0" flag taken
 * from the persisted switch. A 150 reply becomes a QR code with a logo drawn on it, and that image
 * can be shared or saved to the gallery. A spinner choice of 24, 48 or 72 hours calls
 * createShareVideo, and a 381 reply fills a link that can be copied or shared. initData and
 * initListener use views looked up in initView, so initView has to run first.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceBean;
import com.syrerix.common.util.QRCodeGenerator;
import com.syrerix.common.util.ShareUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.MySwitch;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {
    private String token;
    private DevicePresenter presenter;
    private ImageView ivShareQrcode;
    /**
     * The two tab pages; changeTabStatus keeps exactly one of them visible.
     */
    private ScrollView slvShareDev, slvShareDevTemp;
    private TextView tvCopyLinks, tvTabLeft, tvTabRight;
    private MySwitch mySwitch;

    /**
     * qrBitmap is the plain code and mergeBitmap is that code with the logo drawn on it. Both are
     * set only by a 150 reply, and sharing and saving use mergeBitmap.
     */
    private Bitmap qrBitmap, mergeBitmap;
    /**
     * Preference key that keeps the switch state between visits; the state is sent with each
     * share-code request.
     */
    private final String SHARE_ALLOW_SETTING_PARAMETERS = "share_allow_setting_parameters";
    private boolean isCheckbox = false;
    private DeviceBean deviceBean;
    private String devicesId = "";
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;
    /**
     * Starts at -1 so that the first changeTabStatus call always applies the tab styling.
     */
    private int tabStatus = -1;
    private final int TAB_STATUS_0 = 0;
    private final int TAB_STATUS_1 = 1;
    private Spinner spinner;

    @Override
    public void initData() {

        token = SharedPreUtil.getString("tocket", "");
        buildDialog();
        presenter = new DevicePresenter(this);
        // Needs the tab views and both scroll views from initView, or this call throws.
        changeTabStatus(TAB_STATUS_0);

        spinnerItems = new String[]{
                getString(R.string.NAX_text_391),
                getString(R.string.NAX_text_392),
                getString(R.string.NAX_text_393),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                spinnerItems
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = spinnerItems[position];
                // Choosing the current position again does nothing. Because spinnerPosition starts
                // at -1, the spinner's first reported selection does send a request.
                if (spinnerPosition == position) return;
                spinnerPosition = position;
                createShareVideo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void initListener() {
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tvTabLeft.setOnClickListener(this);
        tvTabRight.setOnClickListener(this);
        findViewById(R.id.llSaveIntoAlbum).setOnClickListener(this);
        findViewById(R.id.ivCopyLinks).setOnClickListener(this);
        findViewById(R.id.btnShareLinks).setOnClickListener(this);
    }

    @Override
    public void initView() {
        mySwitch = findViewById(R.id.mySwitch);
        mySwitch.setOnClickListener(this);
        ivShareQrcode = findView(R.id.iv_share_qrcode);
        setColorBar(R.color.app_bg);

        findViewById(R.id.closeWebview).setOnClickListener(this);
        // Restores the last switch state so that the first share-code request uses it.
        isCheckbox = SharedPreUtil.getBoolean(getContext(), SHARE_ALLOW_SETTING_PARAMETERS, false);
        mySwitch.setChecked(isCheckbox);
        // Null when the intent carries no device, which leaves devicesId empty.
        deviceBean = (DeviceBean) getIntent().getSerializableExtra("deviceBean");
        if (deviceBean != null) {
            devicesId = deviceBean.getDeviceId();
        }

        tvTabLeft = findViewById(R.id.tvTabLeft);
        tvTabRight = findViewById(R.id.tvTabRight);
        slvShareDev = findViewById(R.id.slvShareDev);
        slvShareDevTemp = findViewById(R.id.slvShareDevTemp);
        spinner = findViewById(R.id.spinner);
        tvCopyLinks = findViewById(R.id.tvCopyLinks);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int flag) {
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.mySwitch:
                // Toggles the switch, persists the new state and requests a fresh share code,
                // since the flag is part of that request.
                mySwitch.toggle();
                isCheckbox = mySwitch.isChecked();
                SharedPreUtil.saveBoolean(getContext(), SHARE_ALLOW_SETTING_PARAMETERS, isCheckbox);
                getShareCode();
                break;
            case R.id.tvTabLeft:
                changeTabStatus(TAB_STATUS_0);
                break;
            case R.id.tvTabRight:
                changeTabStatus(TAB_STATUS_1);
                break;
            case R.id.btn_share:
                // qrBitmap and mergeBitmap are assigned together in the 150 reply, so checking one
                // guards sharing the other.
                if (qrBitmap != null) {
                    ShareUtil.shareBitmapBySystem("", mergeBitmap, mContext);
                } else {
                    showToast("分享二维码为空");
                }
                break;
            case R.id.llSaveIntoAlbum:
            case R.id.btn_save:
                // From Android 10 on, the MediaStore path needs no storage permission. Older
                // versions first request WRITE_EXTERNAL_STORAGE with code 123 and save from
                // onRequestPermissionsResult once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveAlbumGallery();
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // 请求权限
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {
                        // 权限已经被授予，保存到相册
                        saveAlbumGallery();
                    }
                }
                break;
            case R.id.ivCopyLinks:
                // Copies or shares whatever link the 381 reply wrote; before that reply arrives
                // the text is empty and nothing happens.
                String copyContent = tvCopyLinks.getText().toString();
                if (!TextUtils.isEmpty(copyContent)) {
                    Utils.copy(copyContent, this);
                    showToast(getString(R.string.NAX_text_397));
                }
                break;
            case R.id.btnShareLinks:
                String shareContent = tvCopyLinks.getText().toString();
                if (!TextUtils.isEmpty(shareContent)) {
                    ShareUtil.shareTextBySystem(mContext, shareContent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_share_device;
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    /**
     * Writes mergeBitmap as a JPEG named after the current millis. On Android 10 and later it
     * inserts a MediaStore entry under Pictures/v720 and writes at quality 100. Earlier versions
     * write a file into saved_images on external storage at quality 90 and broadcast a media scan
     * so the gallery sees it. With no merged bitmap yet, it only shows a toast.
     */
    private void saveAlbumGallery() {

        if (mergeBitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "Image-" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "v720");

                Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri)) {
                    mergeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    showToast(getString(R.string.NAX_text_239));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the entry inserted above so that a failed write leaves no blank
                    // image in the gallery.
                    getActivity().getContentResolver().delete(uri, null, null);
                    if (!TextUtils.isEmpty(e.getMessage())) showToast(e.getMessage());
                }
            } else {
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/saved_images");
                myDir.mkdirs();
                String fname = "Image-" + System.currentTimeMillis() + ".jpg";
                File file = new File(myDir, fname);

                try (FileOutputStream out = new FileOutputStream(file)) {
                    mergeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns before the scan broadcast and the success toast when the file cannot
                    // be written.
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                getActivity().sendBroadcast(intent);
                showToast(getString(R.string.NAX_text_239));
            }
        } else {
            showToast(getString(R.string.historyOrder_noContent));
        }
    }

    @Override
    public void onHttpError(int what, String error, Object obj) {
        super.onHttpError(what, error, obj);
        hideLoading();
        // Any failed request hides the loading view and shows the server text when there is some.
        if (!TextUtils.isEmpty(error)) showToast(error);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);

        hideLoading();

        switch (what) {
            case 381:
                CommonBean comData = (CommonBean) msg.obj;
                if(comData !=null && comData.getData() != null){
                    // The reply data becomes the code parameter of the share link shown in
                    // tvCopyLinks.
                    tvCopyLinks.setText("https://share.vendor.example/limitHome?code=" +comData.getData());
                }
                break;
            case 150:
                CommonBean commonBean = (CommonBean) msg.obj;
                if (commonBean.getData() != null) {
                    // Concatenating with an empty string turns whatever data object came back into
                    // the QR text.
                    String qrContent = commonBean.getData() + "";
                    qrBitmap = QRCodeGenerator.generateQRCode(qrContent, 300, 300);
                    Bitmap logoDrawable = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_logo);
                    // The decoded resource is copied as ARGB_8888 and scaled to 40x40 before it is
                    // drawn.
                    Bitmap mutableBitmap = logoDrawable.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(mutableBitmap, 40, 40, true);
                    // Builds a new 300x300 bitmap. The QR code fills it from 0,0, and the logo's
                    // top-left corner sits at 135,135, so the logo covers x and y from 135 to 175.
                    mergeBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mergeBitmap);
                    canvas.drawBitmap(qrBitmap, 0, 0, null);
                    canvas.drawBitmap(resizedBitmap, 135, 135, null);
                    Glide.with(getContext()).load(mergeBitmap).into(ivShareQrcode);
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the storage request from the save click: a grant saves at once, and a
        // denial shows a toast.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAlbumGallery();
                // 权限被授予，保存到相册
            } else {
                // 权限被拒绝，显示提示
                ToaskUtil.show(getApplication(), getString(R.string.ADD_doPermission));
            }
        }
    }

    private int windowFocusChangedCount = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The share code is fetched once, on the first focus change, so later focus changes do not
        // reload it.
        if (windowFocusChangedCount == 0) {
            windowFocusChangedCount++;
            getShareCode();
        }
    }

    /**
     * Gives the chosen tab the active color and background, dims the other tab and shows only the
     * matching scroll view. Calling it with the current tab returns early.
     */
    private void changeTabStatus(int tagPosition) {
        if (tabStatus == tagPosition) return;
        tabStatus = tagPosition;
        switch (tagPosition) {
            case TAB_STATUS_0:
                tvTabLeft.setTextColor(0xFF236EFF);
                tvTabLeft.setBackgroundResource(R.drawable.nax_share_dev_tab_on);

                tvTabRight.setTextColor(0xFF333333);
                tvTabRight.setBackgroundResource(R.drawable.nax_share_dev_tab_off);

                slvShareDev.setVisibility(View.VISIBLE);
                slvShareDevTemp.setVisibility(View.GONE);
                break;
            case TAB_STATUS_1:
                tvTabRight.setTextColor(0xFF236EFF);
                tvTabRight.setBackgroundResource(R.drawable.nax_share_dev_tab_on);

                tvTabLeft.setTextColor(0xFF333333);
                tvTabLeft.setBackgroundResource(R.drawable.nax_share_dev_tab_off);

                slvShareDev.setVisibility(View.GONE);
                slvShareDevTemp.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows loading until onHttpSuccess or onHttpError hides it. The third argument is "1" when
     * the switch is on and "0" otherwise.
     */
    private void getShareCode() {
        if (presenter == null) {
            presenter = new DevicePresenter(this);
        }
        showLoading();
        presenter.getShareCode(token,TextUtils.isEmpty(devicesId)?"":devicesId, isCheckbox ? "1" : "0");
    }

    /**
     * Starts this screen for a result with request code 1 and passes the device as a serializable
     * extra that initView reads back.
     */
    public static void start(Activity activity, DeviceBean deviceBean) {
        Intent intent = new Intent();
        intent.putExtra("deviceBean", deviceBean);
        intent.setClass(activity, ShareDeviceActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    // 时间选项数组
    private String[] spinnerItems;


    /**
     * -1 means no duration has been chosen yet; createShareVideo does nothing until a selection
     * sets it.
     */
    private int spinnerPosition = -1;

    private void createShareVideo() {
        if (spinnerPosition < 0) return;
        showLoading();
        // Each spinner step adds one day: position 0 gives 24 hours, 1 gives 48 and 2 gives 72.
        int shareHour = (spinnerPosition + 1) * 24;// 分享小时
        if (presenter == null) presenter = new DevicePresenter(this);
        presenter.createShareVideo(token == null ? "android" : token, devicesId, shareHour);
    }
}
