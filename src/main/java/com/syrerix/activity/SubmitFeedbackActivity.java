/*
 * Lets the user type feedback, attach gallery images and submit both. Picked image URIs are queued
 * in tempPictureList, and checkMediaUpload takes the head of the queue, turns it into a File,
 * compresses it when it is over 1,000,000 bytes and uploads it through OkHttp3Manager with this
 * activity as the callback. onSuccess stores the returned URL in a new grid entry and calls
 * checkMediaUpload again, and onError also moves on, so images upload one at a time until the
 * queue is empty. On submit, the URLs of every entry except the last one (the add-picture tile)
 * are joined with commas and sent with the text through SettingPresenter.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.FeedbackPictureAdapter;
import com.syrerix.base.OkHttp3Manager;
import com.syrerix.bean.FeedbackPictureBean;
import com.syrerix.bean.SubProblemReqBean;
import com.syrerix.common.listener.NaxFileToolsListener;
import com.syrerix.common.util.FileTools;
import com.syrerix.common.util.ImageCompressor;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 提交反馈
 */
public class SubmitFeedbackActivity extends BaseActivity implements View.OnClickListener, FeedbackPictureAdapter.OnChoosePicture, FeedbackPictureAdapter.OnDeletePicture, OkHttp3Manager.OnHttpCallback {
    /**
     * Compared against the request code in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_READ_STORAGE = 0x01;
    /**
     * Compared against the request code in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0x02;
    private TextView tvTitle;
    private EditText etFeedbackTxt;
    /**
     * Grid items. initData adds the add-picture tile first, and uploaded pictures are inserted at
     * index 0, so the tile always stays last; the submit and delete logic depend on that.
     */
    List<FeedbackPictureBean> mDatas = new ArrayList<>();
    private FeedbackPictureAdapter adapter;
    private RecyclerView recyclerView;
    private Button btnSubmitFeedback;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Entry for the image currently being uploaded. checkMediaUpload creates it and onSuccess
     * fills it in, which works because the uploads are chained one after another.
     */
    private FeedbackPictureBean feedbackPictureBean;
    private SettingPresenter presenter;
    /**
     * Read once in initData from the "tocket" preference (empty if absent) and sent with every
     * upload and with the feedback submit.
     */
    private String tocket;
    /**
     * Queue of picked images. The picker callback replaces it, and checkMediaUpload drains it from
     * the front.
     */
    List<Uri> tempPictureList = new ArrayList<>();

    /**
     * Uploads only the first queued image. The next one starts from onSuccess or onError, so at
     * most one upload is in flight; an empty queue does nothing.
     */
    private void checkMediaUpload() {
        if (tempPictureList != null && !tempPictureList.isEmpty()) {
            showLoading();
            feedbackPictureBean = new FeedbackPictureBean();
            // If the URI cannot be turned into a file, the chain stops here and the URI stays at
            // the head of the queue.
            File file = FileTools.uriToFile(getActivity(), tempPictureList.get(0));
            if (file == null) {
                hideLoading();
                ToaskUtil.show(getActivity(), getString(R.string.setTing_saveFail));
                return;
            }
            long size = file.length();
            feedbackPictureBean.setFile(file);
            // The image is removed before the upload starts, so the callback's next
            // checkMediaUpload call picks up the following image.
            tempPictureList.remove(0);
            // Example: a 2,500,000-byte photo is compressed to a cache file first, while an
            // 800,000-byte photo is uploaded as it is.
            if (size > 1000000) {
                ImageCompressor.compressToCacheFile(mContext, file, new NaxFileToolsListener() {
                    @Override
                    public void onNaxFileSuccess(Object object) {
                        // The listener receives the compressed File, and that file is the one
                        // uploaded instead of the original.
                        OkHttp3Manager.getInstance().uploadMedia(mContext, 0x161, tocket, (File) object, SubmitFeedbackActivity.this);
                    }

                    @Override
                    public void onNaxFileFailure(Object object) {
                        // The compression callback may not run on the main thread, so the views
                        // are touched via runOnUiThread. Because nothing calls checkMediaUpload
                        // here, any remaining queued images are not uploaded.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showToast(getString(R.string.saveErr));
                            }
                        });
                    }
                });
            } else {
                OkHttp3Manager.getInstance().uploadMedia(mContext, 0x161, tocket, file, this);
            }
        }
    }

    /**
     * Copies the content behind the URI into the app cache directory in 4096-byte chunks and
     * returns the copy.
     */
    private File getFileFromUri(Uri selectedImageUri) throws IOException {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(selectedImageUri, "r");
        FileDescriptor fd = pfd.getFileDescriptor();
        InputStream is = new FileInputStream(fd); // 读取文件内容并转换为文件对象

        File cacheDir = getApplicationContext().getCacheDir();
        // The name is fixed, so each call overwrites the previous copy.
        File outputFile = new File(cacheDir, "temp.jpg"); // 创建输出文件对象
// 将文件内容写入到输出文件
        OutputStream os = new FileOutputStream(outputFile);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }

// 关闭流和文件描述符
        is.close();
        os.close();
        pfd.close();

        return outputFile;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_submit_feedback;
    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
        initViews();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.setTing_helpAndFeedback);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_choose_pic).setOnClickListener(this);
        etFeedbackTxt = findViewById(R.id.et_feedback_txt);
        btnSubmitFeedback = findViewById(R.id.btn_submit_feedback);
        btnSubmitFeedback.setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        // 调用打开相册
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
    }

    /**
     * Only opens the picker; no runtime permission is requested before it.
     */
    private void requestPermission() {
        openGallery();
    }


    @Override
    public void initListener() {
        // PickMultipleVisualMedia(6) limits a single pick to six images. The lambda parameter
        // shadows the field of the same name until it is assigned below.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(6), tempPictureList -> {
            if (!tempPictureList.isEmpty()) {
                // mDatas includes the tile. With only the tile present, a pick of 5 gives 5+1=6
                // and is accepted, while a pick of 6 gives 7 and is rejected with no upload.
                if (tempPictureList.size() + mDatas.size() > 6) {
                    ToaskUtil.show(getActivity(), getString(R.string.NAX_text_385));
                    return;
                }
                Log.d("PhotoPicker", "Number of items selected: " + tempPictureList.size());
                // Replaces the queue; any images still waiting from an earlier pick are dropped.
                this.tempPictureList = tempPictureList;
                checkMediaUpload();
            } else {
                Log.d("PhotoPicker", "No media selected");
            }
        });
    }

    @Override
    public void initData() {
        // Three pictures per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));
        //添加图片选择
        FeedbackPictureBean addBean = new FeedbackPictureBean();
        // The "upload" layout type marks this entry as the add-picture tile rather than a picture.
        addBean.setLayoutType("upload");
        mDatas.add(addBean);
        adapter = new FeedbackPictureAdapter(mDatas, getBaseContext());
        recyclerView.setAdapter(adapter);
        //适配器绑定事件
        adapter.setOnChoosePicture(this);
        adapter.setOnDeletePicture(this);
        presenter = new SettingPresenter(this);
        tocket = SharedPreUtil.getString("tocket", "");
        // 创建弹窗
        buildDialog();
        hideLoading();
    }

    @Override
    public void onClick(View view, int viewId) {

    }

    @Override
    public void onError(int requestCode, String message) {
        // Posted to the UI thread because it updates views. TimerTask is used here only as a
        // Runnable.
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                hideLoading();
                showToast(message);
                // The failed image has already been removed from the queue, so this continues with
                // the next image and no grid entry is added for the failed one.
                checkMediaUpload();
            }
        });
    }

    @Override
    public void onHttpError(int requestCode, String msg, Object dialog) {
        super.onHttpError(requestCode, msg, dialog);
        hideLoading();
        // Only request code 0x00ac shows the error text; for every other code the loading
        // indicator is simply hidden.
        if (requestCode == 0x00ac) {
            showToast(msg);
        }
    }

    @Override
    public void onHttpSuccess(int requestCode, Message msg) {
        super.onHttpSuccess(requestCode, msg);
        hideLoading();
        // A successful 0x00ac response shows a confirmation and closes the screen.
        if (requestCode == 0x00ac) {
            showToast("提交成功");
            finish();
        }
    }


    // 辅助方法：继续上传下一张图片
    private static void triggerMediaUpload(SubmitFeedbackActivity activity) {
        activity.checkMediaUpload();
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                hideLoading();
                // The result is turned into a string by concatenation, so a null result would be
                // stored as "null".
                feedbackPictureBean.setPicUrl("" + result);
                // Inserting at index 0 puts the newest picture first and keeps the tile at the
                // end.
                mDatas.add(0, feedbackPictureBean);
                adapter.notifyDataSetChanged();
                SubmitFeedbackActivity.triggerMediaUpload(SubmitFeedbackActivity.this);
            }
        });
    }


    @Override
    public void onProgress(int requestCode) {


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(getString(R.string.ADD_doPermission));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the image-pick request with fewer than six entries, the image is copied to the cache
        // and described in feedbackPictureBean with the "picture" layout type.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectImg = data.getData();
            try {
                Log.i("choosePic", selectImg.getPath());
                if (mDatas.size() < 6) {
                    File file = getFileFromUri(selectImg);
                    feedbackPictureBean = new FeedbackPictureBean();
                    feedbackPictureBean.setPicUrl("");
                    feedbackPictureBean.setPicUri(selectImg);
                    feedbackPictureBean.setFile(file);
                    feedbackPictureBean.setLayoutType("picture");
                    showLoading();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("choosePic", e.getMessage());
            }
        } else if (requestCode == 0x00bc && resultCode == Activity.RESULT_OK && data != null) {
            Log.i("choosePic", "ok \u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        } else {
            Log.i("choosePic", "fail ... ");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
        if (view.getId() == R.id.ll_choose_pic) {
            requestPermission();
        }
        if (view.getId() == R.id.btn_submit_feedback) {
            String content = etFeedbackTxt.getText().toString();
            String appUserId = SharedPreUtil.getString(getContext(), "userid", "");
            String filePath = "";
            if (content.isEmpty()) {
                showToast(getString(R.string.setTing_pleaseEnterYourFeedback));
            } else {
                // Joins every entry before the tile. For [B, A, tile] the size is 3, so i runs
                // 0..1 and the result is "urlB,urlA"; with only the tile the string stays "".
                if (mDatas.size() > 1) {
                    for (int i = 0; i < mDatas.size() - 1; i++) {
                        filePath += mDatas.get(i).getPicUrl();
                        if (i < mDatas.size() - 2) {
                            filePath += ",";
                        }
                    }
                }
                showLoading();
                SubProblemReqBean bean = new SubProblemReqBean();
                bean.setAppUserId(appUserId);
                bean.setContent(content);
                bean.setImgs(filePath);
                presenter.sendFeedback(tocket, bean);
            }

        }
    }

    @Override
    public void onChoosePicture(FeedbackPictureBean bean) {
        requestPermission();
    }

    @Override
    public void onDeletePicture(FeedbackPictureBean bean, int position) {
        // The list never drops below one entry. The position comes from the adapter, and the
        // adapter is refreshed after the removal.
        if (mDatas.size() > 1) {
            showToast(getString(R.string.index_DelSuccess));
            mDatas.remove(position);
            adapter.notifyDataSetChanged();
        }
    }


}
