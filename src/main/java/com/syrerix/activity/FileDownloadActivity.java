/*
 * Lists a device's SD-card recordings, lets the user pick files, probes them, confirms sizes in a
 * bottom dialog, then runs the download, transcoding and progress reporting through a
 * DualDownloadController. The flow starts in initData, which requests the file-name list; the
 * device callback passes it to initRecyclerView. Selections collect in tempFiles. The download
 * button starts a probe, and onProbeFinished opens the confirm dialog, whose confirm calls begin
 * on the controller. Device messages, byte progress and transcoding results are forwarded into the
 * controller, and its callbacks open or close the media handle, start transcoding and redraw
 * progress. Progress reaches a separate progress page as EventBus snapshots limited to one per 100
 * ms, and that page sends cancel or retry actions back over EventBus.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.syrerix.adapter.DateFileDownloadAdapter;
import com.syrerix.adapter.FileDownloadAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DateFileDownloadBean;
import com.syrerix.bean.FileDownloadProgressBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.sdk.DualDownloadController;
import com.syrerix.common.sdk.INaxRecodeListener;
import com.syrerix.common.sdk.NaxMediaRecordUtil;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.DownloadReasonUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.DownloadPictureDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onClick takes a view and a view id, so click dispatch comes from BaseActivity rather than from
 * the two-argument method alone.
 */
public class FileDownloadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 下载进度推送时间间隔
     */
    private static final long PROGRESS_POST_INTERVAL_MS = 100;
    private RecyclerView recyclerView;
    private TextView tv_cancel;
    private TextView tvDownloadProgress;
    private Button btnDownload;
    private SyrerixSdkUtil syrerixSdkUtil;
    private NaxMediaRecordUtil naxMediaRecordUtil;
    private List<DateFileDownloadBean> list;
    private DateFileDownloadAdapter adapter;
    /**
     * Files the user has confirmed for download, keyed by file name, with values of the form
     * "parentIndex&childIndex" pointing into list; updateTaskProgress uses them to find the row to
     * refresh.
     */
    private Map<String, String> selectedFiles = new HashMap<>();
    /**
     * Current selection not yet confirmed, in the same "parent&child" format; its sorted keys are
     * the minute list that is probed and then passed to begin.
     */
    private Map<String, String> tempFiles = new HashMap<>();
    private String devId = "";
    /**
     * Query string from the intent, passed to the SD-card listing request; a null or empty value
     * means no request is made and the list stays empty.
     */
    private String data = "";
    /**
     * 下载状态
     */
    private final int DOWNLOAD_IDLE = 0;
    private final int DOWNLOAD_LOADING = 1;
    /**
     * Gates startSelectedDownload. It is set to LOADING on dialog confirm and back to IDLE on
     * cancel, on full finish, or on a cancel-all action from the progress page.
     */
    private int downloadStatus = DOWNLOAD_IDLE;
    private ActivityResultLauncher<Intent> launcher;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Kept so onDestroy can dismiss the confirm dialog if it is still showing.
     */
    private DownloadPictureDialog pictureDialog;
    /**
     * 转码类型
     */
    private int transType = 0;
    /**
     * 是否AP直连设备
     */
    private boolean apMode = false;
    /**
     * 下载引擎
     */
    private DualDownloadController controller;

    /**
     * 主线程handler，用于合并推送下载进度
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 上次推送下载进度的时间
     */
    private long lastProgressPost = 0;
    /**
     * 是否已有待推送下载进度的任务
     */
    private boolean pendingSnapshot = false;
    /**
     * 探测后跳过（没有下方素材）的时间标识文字，进度页展示用
     */
    private String skippedText = "";

    @Override
    public int getLayoutRes() {
        return R.layout.activity_file_download;
    }

    @Override
    public void initView() {
        setWhiteBar();
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvDownloadProgress = findViewById(R.id.tv_download_progress);
        tvDownloadProgress.setOnClickListener(this);
        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        tv_cancel = (TextView) findView(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        //初始化
        syrerixSdkUtil = new SyrerixSdkUtil();
        // naxMediaRecordUtil handles device callbacks, media-file handles and transcoding, while
        // syrerixSdkUtil issues the list request and is handed to the controller.
        naxMediaRecordUtil = new NaxMediaRecordUtil();
    }

    @Override
    public void initListener() {
        // Routes the system back gesture to the same confirm dialog as the back icon, so leaving
        // always goes through cancel and handle close.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showBack();
            }
        });
        // A missing devId extra gives null here, which is then passed to the controller and the
        // SDK calls.
        data = getIntent().getStringExtra("data");
        devId = getIntent().getStringExtra("devId");
        apMode = getIntent().getBooleanExtra("apMode", false);
        transType = getIntent().getIntExtra("transType", 0);
        //1440分辨率转码使用参数1
        if(transType == 1440) transType = 1;

        // The controller is built before the device callback is registered below, so forwarded
        // device events always find a controller; the activity reacts to the engine only through
        // these callbacks.
        controller = new DualDownloadController(syrerixSdkUtil, devId, new DualDownloadController.Callback() {
            @Override
            public void onProbeResult(String t, DualDownloadController.ProbeResult result) {
                LogUtil.d("FileDownload", "探测 " + t + " 上方=" + result.upperBytes + " 下方=" + result.lowerBytes
                        + " 双摄=" + result.dualFirmware);
            }

            @Override
            public void onTaskChanged(DualDownloadController.Task task) {
                // The row and the counter are updated first, then a throttled snapshot is queued,
                // so a burst of task changes produces at most one progress-page update per 100 ms.
                updateTaskProgress(task);
                postProgressSnapshot(false);
            }

            @Override
            public void onTranscode(DualDownloadController.Task task) {
                // The spinner shown here stays up until onTranscoding or onAllFinished calls
                // endConfigNet.
                startConfigNet();
                naxMediaRecordUtil.transcodingMediaFile(Config.DOWNLOAD_VIDEO_PATH, task.outputName, transType);
            }

            @Override
            public void onOpenFile(DualDownloadController.Task task) {
                openMediaFileHandler(task);
            }

            @Override
            public void onCloseFile(DualDownloadController.Task task) {
                closeMediaFileHandler();
            }

            @Override
            public void onProbeFinished() {
                showDownloadConfirm();
            }

            @Override
            public void onAllFinished() {
                endConfigNet();
                // All finished: status returns to IDLE and rows become clickable again; this does
                // not clear selectedFiles.
                downloadStatus = DOWNLOAD_IDLE;
                setFileListClickable(true);
                // force is passed as true below so the final state goes out at once and any
                // pending delayed snapshot is cancelled, rather than waiting out the 100 ms
                // window.
                updateDownloadProgress();
                showFailureIfAny();
                //主动推送最终结果，保证进度页状态正确
                postProgressSnapshot(true);
            }
        });

        //设置设备回调
        naxMediaRecordUtil.setDeviceMessageCallback(devId, new INaxRecodeListener() {
            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> list) {
                // initRecyclerView builds views and the adapter, so the list is handed over on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initRecyclerView(list);
                    }
                });
            }

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] bytes, short fileSeq) {
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> map, String devId) {
                // Playback messages are not handled here; the controller interprets the map.
                if (controller != null) controller.handleMessage(map);
            }

            @Override
            public void onDevicePlaybackError(int error) {
            }

            @Override
            public void onTranscoding(String fileName, int code) {
                // Results that arrive after the activity is finishing or destroyed are dropped; a
                // code of 0 counts as success.
                if(mContext!=null&&!mContext.isFinishing()&&!mContext.isDestroyed()){
                    endConfigNet();
                    if(controller != null) controller.handleTranscodeResult(fileName, code == 0);
                }
            }

            @Override
            public void onDownloadProgress(String fileName, int downloadSize, int fileSize) {
                // Only the running byte count is passed on; the fileSize reported by the device is
                // not forwarded.
                if (controller != null) controller.handleProgress(fileName, downloadSize);
            }
        });

        //从进度页返回
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                result.getResultCode();
            }
        });
        // Paired with updateFactor(devId, 0.0f) in onDestroy.
        syrerixSdkUtil.updateFactor(devId, 0.4f);
    }

    @Override
    public void initData() {
        getSdcardMediaList(data);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int viewId) {
        // Switching on v.getId() covers the download button, the back icon, cancel and the
        // progress counter.
        switch (v.getId()) {
            case R.id.btn_download:
                startSelectedDownload();
                break;
            case R.id.iv_back:
                showBack();
                break;
            case R.id.tv_cancel:
                // Cancel stops the controller, clears the selected flag on every row, empties both
                // selection maps and resets the button label; clickable flags on rows are left as
                // they are.
                if(controller != null) controller.cancel();
                if(list != null){
                    for (DateFileDownloadBean bean : list) {
                        List<DateFileDownloadBean.FileDownloadBean> fileList = bean.getFileList();
                        if(fileList != null){
                            for (DateFileDownloadBean.FileDownloadBean fileDownloadBean : fileList) {
                                fileDownloadBean.setSelected(false);
                            }
                        }
                    }
                }
                if(adapter != null) adapter.notifyDataSetChanged();
                selectedFiles.clear();
                tempFiles.clear();
                downloadStatus = DOWNLOAD_IDLE;
                btnDownload.setText(getString(R.string.NAX_text_102));
                break;
            case R.id.tv_download_progress:
                // The progress page opens only when Config.notDoubleChick() returns true.
                if (Config.notDoubleChick()) showDownloadProgressPage();
                break;
            default:
                break;
        }
    }

    /**
     * 下载选中的素材：先探测
     */
    private void startSelectedDownload() {
        // Works only while idle; an empty selection does nothing.
        if(downloadStatus == DOWNLOAD_IDLE){
            //选择文件下载
            if(tempFiles.isEmpty()){
                //什么都不做
            }else{
                // Names sharing the same fixed layout sort by their leading time characters, so
                // the probe runs in time order; showDownloadConfirm rebuilds the same sorted list.
                List<String> minutes = new ArrayList<>(tempFiles.keySet());
                Collections.sort(minutes);
                //探测期间显示进度圈
                showProgressDialog(getString(R.string.NAX_text_533));
                if(controller != null) controller.probe(minutes);
            }
        }
    }

    /**
     * 探测完成后弹出下载确认框
     */
    private void showDownloadConfirm() {
        // Closes the spinner opened in startSelectedDownload before any early return.
        dismissProgressDialog();
        if(mContext == null || mContext.isFinishing()|| mContext.isDestroyed()) return;
        List<String> minutes = new ArrayList<>(tempFiles.keySet());
        if(minutes.isEmpty()) return;
        Collections.sort(minutes);
        // With no controller, an empty probe map makes every minute count as an upper file with 0
        // bytes and as skipped for lower footage.
        Map<String, DualDownloadController.ProbeResult> probes = controller == null
                ? new HashMap<>() : controller.getProbes();
        List<String> skipped = new ArrayList<>();
        List<String> times = new ArrayList<>();
        int upperCount = 0;
        long upperTotal = 0;
        int lowerCount = 0;
        long lowerTotal = 0;
        // Every selected minute counts once as an upper file; a lower file counts only when the
        // probe reports more than 0 lower bytes, and otherwise the minute is listed as skipped.
        // Example: three minutes with upper 10 MB each and lower 8, 8 and 0 MB give upperCount 3
        // (30 MB), lowerCount 2 (16 MB), one skipped time, and a footer of 5 files.
        for (String t : minutes) {
            times.add(formatMinute(t));
            DualDownloadController.ProbeResult result = probes.get(t);
            upperCount++;
            if (result != null) upperTotal += result.upperBytes;
            if (result != null && result.lowerBytes > 0) {
                lowerCount++;
                lowerTotal += result.lowerBytes;
            } else {
                skipped.add(formatMinute(t));
            }
        }
        // Stored so showDownloadProgressPage can pass the skipped times to the progress page.
        skippedText = TextUtils.join("、", skipped);
        //下方素材行：数量/大小，并列出没有下方素材的时间
        String lowerInfo = String.format(Locale.getDefault(), getString(R.string.NAX_text_525), lowerCount, formatSize(lowerTotal));
        if (!skipped.isEmpty()) {
            lowerInfo = lowerInfo + " · " + TextUtils.join("、", skipped) + " " + getString(R.string.NAX_text_528);
        }
        //底部合计行：合计个数和总大小
        int totalCount = upperCount + lowerCount;
        String overlapInfo = String.format(Locale.getDefault(), getString(R.string.NAX_text_526),
                totalCount, formatSize(upperTotal + lowerTotal));
        //标题文字
        String title = String.format(Locale.getDefault(), getString(R.string.NAX_text_534), minutes.size());
        // The final argument tells the dialog whether any lower footage exists at all.
        pictureDialog = new DownloadPictureDialog(this, title, TextUtils.join("、", times),
                String.format(Locale.getDefault(), getString(R.string.NAX_text_525), upperCount, formatSize(upperTotal)),
                lowerInfo, overlapInfo, totalCount, lowerCount > 0);
        pictureDialog.setListener(new DownloadPictureDialog.Listener() {
            @Override
            public void onConfirm(boolean overlap, boolean saveSeparate) {
                // Order matters: setFileListUnClickable moves tempFiles into selectedFiles before
                // begin, so task progress can find its rows. minutes is a separate copy, so
                // clearing tempFiles does not empty it.
                setFileListUnClickable();
                downloadStatus = DOWNLOAD_LOADING;
                if(controller != null) controller.begin(minutes, overlap, saveSeparate);
            }
        });
        pictureDialog.show();
        // Window attributes are applied after show(): anchored to the bottom, full width,
        // transparent background and no decor padding. requireNonNull throws if the dialog has no
        // window.
        WindowManager.LayoutParams params = Objects.requireNonNull(pictureDialog.getWindow()).getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.horizontalMargin = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        pictureDialog.getWindow().setAttributes(params);
        pictureDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        pictureDialog.getWindow().setGravity(Gravity.BOTTOM);
        pictureDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        pictureDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        pictureDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 文件名 -> 分钟标识 HH:mm
     */
    private String formatMinute(String t) {
        // Characters 8 to 11 become HH:mm, so a name whose characters 8 to 11 are 1230 gives
        // 12:30. Shorter names and null come back unchanged.
        if(t != null && t.length() >= 12){
            return t.substring(8, 10) + ":" + t.substring(10, 12);
        }
        return t;
    }

    /**
     * 字节数格式化为 MB / KB
     */
    private String formatSize(long size) {
        // Zero or negative sizes print as 0.0 MB. Sizes from 1 MiB up use MB with one decimal
        // (5242880 bytes gives 5.0 MB), and smaller ones use whole KB (512000 bytes gives 500 KB).
        // The decimal separator follows the default locale.
        if(size <= 0){
            return String.format(Locale.getDefault(), "%.1f MB", 0.0);
        }else if(size >= 1024 * 1024){
            return String.format(Locale.getDefault(), "%.1f MB", size / 1024.0 / 1024.0);
        }else{
            return String.format(Locale.getDefault(), "%.0f KB", size / 1024.0);
        }
    }

    /**
     * 失败原因 -> 文案
     */
    private String failureText(String reason) {
        return DownloadReasonUtil.text(this, reason);
    }

    /**
     * 跳转到下载进度页
     */
    private void showDownloadProgressPage() {
        // Opens nothing until the controller has tasks; the progress page starts from a Gson
        // snapshot, a dual flag that is always true, and the skipped times.
        if(controller == null || controller.getTasks().isEmpty()) return;
        Intent intent = new Intent(getActivity(), FileDownloadProgressActivity.class);
        intent.putExtra("data", new Gson().toJson(buildProgressSnapshot()));
        intent.putExtra("dual", true);
        intent.putExtra("skipped", skippedText);
        launcher.launch(intent);
    }

    /**
     * 设置列表是否可以再次点击
     */
    @SuppressLint("NotifyDataSetChanged")
    private void setFileListClickable(boolean clickable) {
        // Rows without a file list are skipped, and the adapter is refreshed even when list is
        // null.
        if(list != null){
            for (DateFileDownloadBean dateFileDownloadBean : list) {
                List<DateFileDownloadBean.FileDownloadBean> fileList = dateFileDownloadBean.getFileList();
                if(fileList == null) continue;
                for (DateFileDownloadBean.FileDownloadBean fileDownloadBean : fileList) {
                    fileDownloadBean.setClickable(clickable);
                }
            }
        }
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * 确定下载后 把文件选中的不可点击
     */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void setFileListUnClickable() {
        // Each "parent&child" value is parsed back into list indices to lock that row. The entry
        // then moves to selectedFiles, and tempFiles is cleared so the button count resets.
        if(!tempFiles.isEmpty()){
            if(list != null){
                //把文件选中的不可点击
                for (Map.Entry<String, String> files : tempFiles.entrySet()) {
                    selectedFiles.put(files.getKey(), files.getValue());
                    String value = files.getValue();
                    String[] split = value.split("&");
                    list.get(Integer.parseInt(split[0])).getFileList().get(Integer.parseInt(split[1])).setClickable(false);
                }
                tempFiles.clear();
                adapter.notifyDataSetChanged();
                btnDownload.setText(getResources().getString(R.string.NAX_text_102));
                btnDownload.setBackgroundResource(R.drawable.background_video_zoom);
            }
        }
        // Runs even with an empty selection, so the counter reflects the controller's tasks.
        updateDownloadProgress();
    }

    /**
     * Closes the spinner opened by startConfigNet or by the probe step.
     */
    private void endConfigNet(){
        dismissProgressDialog();
    }

    private void startConfigNet(){
        showProgressDialog(getString(R.string.NAX_text_234));
    }

    /**
     * 根据文件名分组显示文件列表
     */
    private void initRecyclerView(List<String> list) {
        // An empty list leaves any earlier list and adapter untouched.
        if (list.isEmpty()) return;
        //根据文件名字分组
        Map<Integer, List<String>> groupedMap = list.stream().collect(Collectors.groupingBy(s -> {
            int length = s.length();
            return Integer.parseInt(s.substring(length - 4, length - 2));
        }));
        this.list = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> entry : groupedMap.entrySet()) {
            //创建对象
            DateFileDownloadBean dateFileDownloadBean = getDateFileDownloadBean(entry);
            this.list.add(dateFileDownloadBean);
        }
        //排序
        Collections.sort(this.list, new Comparator<DateFileDownloadBean>() {
            @Override
            public int compare(DateFileDownloadBean first, DateFileDownloadBean second) {
                return second.getTime().compareTo(first.getTime());
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        
        // A new adapter is created on every list delivery, which replaces the old selection
        // listener.
        adapter = new DateFileDownloadAdapter(this.list, this);
        adapter.setOnFdClickListener(new FileDownloadAdapter.OnFdClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSelect(String fileName, boolean isSelected, int parentPosition, int childPosition) {
                // Positions are stored as "parent&child" strings, and the button shows the
                // selection count, for example three picks give the label followed by (3).
                if (isSelected) {
                    tempFiles.put(fileName, parentPosition + "&" + childPosition);
                } else {
                    tempFiles.remove(fileName);
                }
                if(!tempFiles.isEmpty()){
                    String getString = getResources().getString(R.string.NAX_text_102);
                    btnDownload.setText(getString + "(" + tempFiles.size() + ")");
                    btnDownload.setBackgroundResource(R.drawable.bg_item_cloud_pkg_btn);
                }else{
                    String getString = getResources().getString(R.string.NAX_text_102);
                    btnDownload.setText(getString);
                    btnDownload.setBackgroundResource(R.drawable.background_video_zoom);
                }

            }
        });
        recyclerView.setAdapter(adapter);
    }

    @NonNull
    private static DateFileDownloadBean getDateFileDownloadBean(Map.Entry<Integer, List<String>> entry) {
        List<DateFileDownloadBean.FileDownloadBean> list = new ArrayList<>();
        DateFileDownloadBean dateFileDownloadBean = new DateFileDownloadBean();
        List<String> fileNameList = Objects.requireNonNull(entry.getValue());
        dateFileDownloadBean.setTime(fileNameList.get(0));
        for (int i = 0; i < Objects.requireNonNull(entry.getValue()).size(); i++) {
            DateFileDownloadBean.FileDownloadBean fileDownloadBean = new DateFileDownloadBean.FileDownloadBean();
            fileDownloadBean.setFileName(entry.getValue().get(i));
            list.add(fileDownloadBean);
        }
        dateFileDownloadBean.setFileList(list);
        return dateFileDownloadBean;
    }

    /**
     * 打开媒体文件句柄
     */
    private void openMediaFileHandler(DualDownloadController.Task task) {
        // Opens the device-side handle for the task's output file in the download folder.
        // expectedBytes is cast to int, and -1 is passed as the short sequence value.
        if(naxMediaRecordUtil == null) return;
        Map<String, Object> map = new HashMap<>();
        map.put("devId", devId);
        map.put("path", Config.DOWNLOAD_VIDEO_PATH);
        map.put("fileName", task.outputName);
        map.put("fileSize", (int) task.expectedBytes);
        naxMediaRecordUtil.openMediaFileHandler(map, apMode, (short) -1);
    }

    /**
     * 关闭媒体文件句柄
     */
    private void closeMediaFileHandler() {
        // Exceptions are swallowed so cancel, back and cancel-all paths carry on after closing.
        try {
            if(naxMediaRecordUtil != null) naxMediaRecordUtil.closeMediaFileHandler();
        } catch (Exception e) {
        }
    }

    /**
     * The reply arrives asynchronously through onDevicePlaybackFileNameList.
     */
    private void getSdcardMediaList(String data){
        if(data != null && !data.isEmpty()){
            syrerixSdkUtil.getSdcardMediaFileNameList(devId, data);
        }
    }

    /**
     * 更新下载前列表显示文件的进度
     */
    private void updateTaskProgress(DualDownloadController.Task task) {
        // Only confirmed files have a position. A finished task (status 2) shows 100, and any
        // other status shows its percent.
        String position = selectedFiles.get(task.fileName);
        if(position != null && list != null){
            try{
                String[] split = position.split("&");
                int parentPosition = Integer.parseInt(split[0]);
                int childPosition = Integer.parseInt(split[1]);
                DateFileDownloadBean.FileDownloadBean item = list.get(parentPosition).getFileList().get(childPosition);
                item.setNum(task.status == 2 ? 100 : task.percent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The outer row's holder is looked up by group position and only the inner
                        // row is redrawn. Off-screen rows have no holder and show the stored value
                        // when they are rebound.
                        DateFileDownloadAdapter.VH viewHolder = (DateFileDownloadAdapter.VH) recyclerView.findViewHolderForPosition(parentPosition);
                        if (viewHolder != null) {
                            Objects.requireNonNull(viewHolder.recyclerView.getAdapter()).notifyItemChanged(childPosition);
                        }
                    }
                });
            }catch (Exception ignored){}
        }
        updateDownloadProgress();
    }

    /**
     * 获取下载中的状态(成功个数/总个数)
     */
    private void updateDownloadProgress() {
        // Counts tasks with status 2 against all tasks, for example 3 done of 5 shows (3/5).
        if(controller == null) return;
        List<DualDownloadController.Task> tasks = controller.getTasks();
        int success = 0;
        for (DualDownloadController.Task task : tasks) {
            if(task.status == 2) success++;
        }
        String value = getString(R.string.NAX_text_101);
        value += "(" + success + "/" + (tasks.size()) + ")";
        tvDownloadProgress.setText(value);
    }

    /**
     * 构建下载进度快照（给进度页做初始化）
     */
    private FileDownloadProgressBean buildProgressSnapshot() {
        // Footage counts as dual when any probe reports dual firmware or any task is a lower one;
        // otherwise channel is sent as -1.
        List<DualDownloadController.Task> tasks = controller == null ? new ArrayList<>() : controller.getTasks();
        boolean dual = false;
        //探测结果为双摄固件或存在下方任务即按双摄显示
        for (DualDownloadController.ProbeResult result : controller.getProbes().values()) {
            if(result.dualFirmware){ dual = true; break; }
        }
        for (DualDownloadController.Task task : tasks) {
            if(task.isLower()){ dual = true; break; }
        }
        List<FileDownloadProgressBean.FileDownloadMsgBean> data = new ArrayList<>();
        for (DualDownloadController.Task task : tasks) {
            // Tasks with status 4 are left out. Status 2 maps to page status 3 at 100 percent,
            // status 3 maps to page status 2 with its reason, status 1 maps to 0, and any other
            // status maps to 1 with its percent.
            if(task.status == 4) continue;
            FileDownloadProgressBean.FileDownloadMsgBean bean = new FileDownloadProgressBean.FileDownloadMsgBean();
            bean.setFileName(task.fileName);
            bean.setOutputName(task.outputName);
            bean.setChannel(dual ? task.channel : -1);
            bean.setTitle(formatTaskTitle(task.fileName));
            bean.setFileSize(task.expectedBytes);
            bean.setKbs(task.speedKbs);
            if(task.status == 2){
                bean.setProgress(100);
                bean.setStatus(3);
            }else if(task.status == 3){
                bean.setProgress(0);
                bean.setStatus(2);
                bean.setReason(task.reason);
            }else{
                bean.setProgress(task.percent);
                bean.setStatus(task.status == 1 ? 0 : 1);
            }
            data.add(bean);
        }
        FileDownloadProgressBean bean = new FileDownloadProgressBean();
        bean.setData(data);
        // The finished flag comes straight from the controller, so the progress page can tell a
        // final snapshot.
        bean.setFinished(controller.isFinished());
        return bean;
    }

    /**
     * 文件名 -> 标题 yyyy-MM-dd HH:mm
     */
    private String formatTaskTitle(String fileName) {
        // The first 12 characters are laid out as year-month-day hour:minute. Shorter names are
        // returned as they are, and null becomes an empty string.
        if(fileName != null && fileName.length() >= 12){
            return fileName.substring(0, 4) + "-" + fileName.substring(4, 6) + "-" + fileName.substring(6, 8)
                    + " " + fileName.substring(8, 10) + ":" + fileName.substring(10, 12);
        }
        return fileName == null ? "" : fileName;
    }

    /**
     * 全部结束后，若有失败任务提示原因
     */
    private void showFailureIfAny() {
        // Only the first failed task's reason is shown as a toast.
        if(controller == null || mContext == null) return;
        for (DualDownloadController.Task task : controller.getTasks()) {
            if (task.status == 3) {
                ToaskUtil.show(mContext, failureText(task.reason));
                return;
            }
        }
    }

    /**
     * 合并推送下载进度 最多每100ms推送一次
     */
    private void postProgressSnapshot(boolean force) {
        if(controller == null) return;
        // The delay is the rest of the 100 ms window. With the last post at 1000 ms, a call at
        // 1030 schedules one post for 1100; calls at 1050 and 1080 do nothing because one is
        // pending. A forced call, or the first call while lastProgressPost is 0, posts at once and
        // cancels any pending runnable.
        long delay = force ? 0 : PROGRESS_POST_INTERVAL_MS - (System.currentTimeMillis() - lastProgressPost);
        if(delay <= 0){
            lastProgressPost = System.currentTimeMillis();
            pendingSnapshot = false;
            mainHandler.removeCallbacks(snapshotRunnable);
            postSnapshotNow();
        }else if(!pendingSnapshot){
            pendingSnapshot = true;
            mainHandler.postDelayed(snapshotRunnable, delay);
        }
    }

    /**
     * The snapshot is built when the runnable runs, not when it was scheduled, so merged updates
     * send the newest state.
     */
    private final Runnable snapshotRunnable = new Runnable() {
        @Override
        public void run() {
            pendingSnapshot = false;
            lastProgressPost = System.currentTimeMillis();
            postSnapshotNow();
        }
    };

    /**
     * 发送进度
     */
    private void postSnapshotNow() {
        // The progress page receives this under the command event_device_dual_down_changed, with
        // both ints 0 and the snapshot as JSON.
        EventBus.getDefault().post(new AnyEventType("event_device_dual_down_changed", 0, 0, new Gson().toJson(buildProgressSnapshot())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadAction(AnyEventType event) {
        if(event == null || event.getObj() == null) return;
        if(!"event_device_dual_down_action".equals(event.getCmd())) return;
        handleDownloadAction(event.msg_id, event.getObj() instanceof String ? (String) event.getObj() : null);
    }

    /**
     * 处理进度页发出的指令：1 全部取消，2 取消单个任务，3 重试单个任务
     */
    private void handleDownloadAction(int action, String fileName) {
        // Action 1 stops everything, closes the handle and unlocks rows. Actions 2 and 3 act on
        // the named file only, and any other code is ignored.
        if(controller == null) return;
        if(action == 1){
            controller.cancel();
            closeMediaFileHandler();
            downloadStatus = DOWNLOAD_IDLE;
            setFileListClickable(true);
            updateDownloadProgress();
        }else if(action == 2){
            controller.cancelTask(fileName);
        }else if(action == 3){
            controller.retryTask(fileName);
        }
    }

    private void showBack() {
        // The dialog is rebuilt each time back is pressed, and cancel just closes it.
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "12");
        tipHomeCommonDialog.show();
        Objects.requireNonNull(tipHomeCommonDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        //设置window背景，默认的背景会有Padding值，不能全屏。当然不一定要是透明，你可以设置其他背景，替换默认的背景即可
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                //正在下载时停止下载
                if(controller != null) controller.cancel();
                closeMediaFileHandler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }, 500);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the controller, unregisters the launcher, and removes pending snapshots and any
        // delayed finish from mainHandler. It also dismisses open dialogs and sets the factor back
        // to 0.0f.
        super.onDestroy();
        //释放下载引擎
        if(controller != null) controller.release();
        if(launcher != null) launcher.unregister();
        mainHandler.removeCallbacksAndMessages(null);
        if(tipHomeCommonDialog != null && tipHomeCommonDialog.isShowing()){
            tipHomeCommonDialog.dismiss();
            tipHomeCommonDialog = null;
        }
        if(pictureDialog != null && pictureDialog.isShowing()){
            pictureDialog.dismiss();
            pictureDialog = null;
        }
        if(selectedFiles != null){
            selectedFiles.clear();
        }
        if(tempFiles != null){
            tempFiles.clear();
        }
        if(syrerixSdkUtil != null) syrerixSdkUtil.updateFactor(devId, 0.0f);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also opens the leave dialog, and returning true stops the default back
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
