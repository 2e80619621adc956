/*
 * Lists one day's recorded segments from the intent's replay data in a nested, grouped list, lets
 * the user pick segments, and downloads the picked ones one at a time over WebRTC, transcoding
 * each after its transfer ends. Picks first go into tempFiles; the download button moves them into
 * selectedFiles, whose insertion order is the download order. downMediaFile requests the first
 * unfinished entry, EventBus status events report progress, completion or errors for it, and the
 * transcoding callback records success or failure before calling downMediaFile again. The current
 * file name, its row position, its last progress and the retry count are shared across these
 * steps, as are the static RtcData transfer fields.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.syrerix.activity.BaseActivity;
import com.syrerix.activity.FileDownloadProgressActivity;
import com.syrerix.adapter.DateFileDownloadAdapter;
import com.syrerix.adapter.FileDownloadAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DateFileDownloadBean;
import com.syrerix.bean.FileDownloadProgressBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.StringUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileDownloadWebRtcActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvDownloadProgress;
    private Button btnDownload;
    private RecyclerView recyclerView;
    private DateFileDownloadAdapter adapter;
    private List<DateFileDownloadBean> list;
    private ActivityResultLauncher launcher;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private NaxMediaTranscodingUtil naxMediaTranscodingUtil;
    private TextView tv_cancel;
    /**
     * Committed selections: file name to a "group&row" position string, the format every later
     * split("&") parses. LinkedHashMap keeps insertion order, which downMediaFile walks to choose
     * the next file.
     */
    private Map<String, String> selectedFiles = new LinkedHashMap<>();
    /**
     * Picks made since the last download press, in the same "group&row" form. They only join
     * selectedFiles in setFileListUnClickable.
     */
    private Map<String, String> tempFiles = new LinkedHashMap<>();
    /**
     * Only the keys are read, as names that transcoded successfully; each value is an empty
     * string.
     */
    private Map<String, String> downloadCompletedMap = new LinkedHashMap<>();
    /**
     * Names given up on. A name is never in both this set and downloadCompletedMap, because each
     * add removes it from the other.
     */
    private Set<String> failedDownloadFiles = new LinkedHashSet<>();
    /**
     * Name of the file most recently requested. Incoming events and progress queries are matched
     * against it.
     */
    private String fileName = "";
    private String devId = "";
    private final int DOWNLOAD_IDLE = 0;
    private final int DOWNLOAD_LOADING = 1;
    private int downloadStatus;
    /**
     * Last progress shown for the current file, kept so repeated equal progress events don't
     * refresh the row again.
     */
    private int num;
    private int progressGroupPos;
    private int progressRowPos;
    /**
     * Counts back-to-back requests for the same name; getSdcardMediaInfo gives up on a file once
     * this exceeds 1.
     */
    private int reLoadTimes;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_file_download;
    }

    @Override
    public void initData() {

    }

    /**
     * Holds the replay list read from the intent in initListener, which sorts its hour entries in
     * place.
     */
    private DcMsgDataBean dcMsgDataBean = new DcMsgDataBean();

    @Override
    public void initListener() {
        // Back presses from the dispatcher open the confirmation dialog instead of closing the
        // screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showBack();
            }
        });
        DcMsgDataBean.ReplayListBean replayListBeans = (DcMsgDataBean.ReplayListBean) getIntent().getSerializableExtra("data");
        dcMsgDataBean.replay_vlist = replayListBeans;
        devId = getIntent().getStringExtra("devId");
        if (replayListBeans != null && replayListBeans.getDateHourLink() != null) {
            fileNameList.clear();
            List<DcMsgDataBean.ReplayListBean.ReplayVListBean> dateHourLink = dcMsgDataBean.replay_vlist.getDateHourLink();
            // Sorts hour entries by descending hour, so the latest hour's names are added to
            // fileNameList first.
            Collections.sort(dateHourLink, new Comparator<DcMsgDataBean.ReplayListBean.ReplayVListBean>() {
                @Override
                public int compare(DcMsgDataBean.ReplayListBean.ReplayVListBean o1, DcMsgDataBean.ReplayListBean.ReplayVListBean o2) {
                    return Integer.compare(o2.getHour(), o1.getHour());
                }
            });
            for (int i = 0; i < dateHourLink.size(); i++) {
                DcMsgDataBean.ReplayListBean.ReplayVListBean replayBeanHour = dateHourLink.get(i);
                // Expands one hour's minute segments into file names for the replay date; hours
                // that yield no names add nothing.
                List<String> timeList = Utils.getTimeList(replayBeanHour.getMinSeg(), String.valueOf(dcMsgDataBean.replay_vlist.getDate()), replayBeanHour.getHour());
                if (!timeList.isEmpty()) {
                    fileNameList.addAll(timeList);
                }
            }
            initRecyclerView(fileNameList);
        }
        // Relies on naxMediaTranscodingUtil having been created in initView.
        // handleTranscodingResult touches views and dialogs, so the result is posted to the UI
        // thread.
        naxMediaTranscodingUtil.setDeviceMessageCallback(devId, new INaxTranscodingListener() {
            @Override
            public void onTranscoding(final String fileName, final int code) {
                LogUtil.d(
                        "FileDownloadWebRtc",
                        "onTranscoding callback fileName=" + fileName
                                + " code=" + code
                                + " current=" + FileDownloadWebRtcActivity.this.fileName
                                + " completed=" + downloadCompletedMap.size() + "/" + selectedFiles.size()
                );
                runOnUiThread(() -> handleTranscodingResult(fileName, code));
            }
        });

        // The launcher only opens the progress screen; its result code is read and ignored.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                result.getResultCode();
            }
        });
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
        // Status events with no object are dropped before the command is checked.
        if (event.getObj() == null) {
            return;
        }
        switch (event.getCmd()) {
            case "event_device_webrtc_f_down_status":

                if (!isCurrentDownloadEvent(event)) {
                    break;
                }

                if (event.getMsg_id() == 0) {
                    transcodingMediaFile();
                } else if (event.getMsg_id() == 1) {
                    if (mContext == null || mContext.isFinishing() || mContext.isDestroyed()) {
                        break;
                    }
                    int progress = resolveWebRtcProgress(event);
                    LogUtil.e("下载", fileName + "     " + progress);
                    // Example: progress events 45, 45, 46 refresh the row twice, because the
                    // second 45 matches num.
                    if (progress != num) {
                        num = progress;
                        // progressGroupPos and progressRowPos were set by downMediaFile when it
                        // picked this file.
                        List<DateFileDownloadBean.FileDownloadBean> fileList = list.get(progressGroupPos).getFileList();
                        fileList.get(progressRowPos).setNum(progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a group row that is bound on screen is refreshed through
                                // its inner adapter. An off-screen group shows the updated num
                                // from the model when it is bound again.
                                DateFileDownloadAdapter.VH viewHolderForPosition = (DateFileDownloadAdapter.VH) recyclerView.findViewHolderForPosition(progressGroupPos);
                                if (viewHolderForPosition != null) {
                                    RecyclerView.Adapter<?> adapter = Objects.requireNonNull(viewHolderForPosition.recyclerView.getAdapter());
                                    adapter.notifyItemChanged(progressRowPos);
                                }
                            }
                        });
                    }
                } else {
                    if (event.getMsg_id() == -2) {
                        break;
                    }
                    // Trace: on the first error reLoadTimes is 0, so the transfer is cancelled and
                    // downMediaFile asks for the same file again, which raises reLoadTimes to 1. A
                    // second error then takes the other branch, marks the file failed and moves
                    // on.
                    if (reLoadTimes < 1) {
                        cancelCurrentMediaTransfer("retry_after_transient_error");
                        LogUtil.w("FileDownloadWebRtc", "retry file after transient download error fileName=" + fileName);
                        downMediaFile();
                    } else {
                        cancelCurrentMediaTransfer("skip_after_repeated_error");
                        LogUtil.w("FileDownloadWebRtc", "mark file failed after repeated download error fileName=" + fileName);
                        markDownloadFailed(fileName, true);
                        downMediaFile();
                    }
                }
                break;
        }
    }

    private List<String> fileNameList = new ArrayList<>();

    /**
     * Builds the group list from the names and installs the outer adapter; an empty list leaves
     * the view without an adapter.
     */
    private void initRecyclerView(List<String> fileNames) {
        if (fileNames.isEmpty()) {
            return;
        }
        list = new ArrayList<>();

        // Group by the two digits just before the last two characters of the file name
        Map<Integer, List<String>> map = fileNames.stream().collect(Collectors.groupingBy(fileName -> {
            int length = fileName.length();
            // Example: a name ending in "1430" gives substring "14" and key 14. A name shorter
            // than four characters, or with non-digits there, throws.
            return Integer.parseInt(fileName.substring(length - 4, length - 2));
        }));
        // groupingBy makes no promise about key order, so the groups are sorted after they are
        // built.
        for (Map.Entry<Integer, List<String>> integerListEntry : map.entrySet()) {
            DateFileDownloadBean dateFileDownloadBean = getDateFileDownloadBean(integerListEntry);
            list.add(dateFileDownloadBean);
        }
        Collections.sort(list, new Comparator<DateFileDownloadBean>() {
            @Override
            public int compare(DateFileDownloadBean o1, DateFileDownloadBean o2) {
                // Groups are ordered by their time string, which is their first file name,
                // compared as text in descending order.
                return o2.getTime().compareTo(o1.getTime());
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DateFileDownloadAdapter(list, this);
        adapter.setOnFdClickListener(new FileDownloadAdapter.OnFdClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSelect(String fileName, boolean selected, int posFather, int pos) {
                if (selected) {
                    tempFiles.put(fileName, posFather + "&" + pos);
                } else {
                    tempFiles.remove(fileName);
                }
                // The button shows the number of pending picks and switches background depending
                // on whether any exist.
                if (!tempFiles.isEmpty()) {
                    String downStr = getResources().getString(R.string.NAX_text_102);
                    btnDownload.setText(downStr + "(" + tempFiles.size() + ")");
                    btnDownload.setBackgroundResource(R.drawable.bg_item_cloud_pkg_btn);
                } else {
                    btnDownload.setText(getResources().getString(R.string.NAX_text_102));
                    btnDownload.setBackgroundResource(R.drawable.background_video_zoom);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @NonNull
    private static DateFileDownloadBean getDateFileDownloadBean(Map.Entry<Integer, List<String>> integerListEntry) {
        List<DateFileDownloadBean.FileDownloadBean> fileNames = new ArrayList<>();
        DateFileDownloadBean dateFileDownloadBean = new DateFileDownloadBean();
        List<String> nameList = integerListEntry.getValue();
        if (nameList != null && !nameList.isEmpty()) {
            dateFileDownloadBean.setTime(nameList.get(0));
            for (int i = 0; i < nameList.size(); i++) {
                DateFileDownloadBean.FileDownloadBean fileDownloadBean = new DateFileDownloadBean.FileDownloadBean();
                fileDownloadBean.setFileName(integerListEntry.getValue().get(i));
                fileNames.add(fileDownloadBean);
            }
            dateFileDownloadBean.setFileList(fileNames);
        }
        return dateFileDownloadBean;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The transfer is cancelled before the callback is detached, so a late transcoding result
        // can no longer reach this activity.
        cancelOngoingDownloadIfNeeded();
        if (naxMediaTranscodingUtil != null) {
            naxMediaTranscodingUtil.setDeviceMessageCallback(devId, null);
            naxMediaTranscodingUtil = null;
        }
        if (launcher != null) {
            launcher.unregister();
            launcher = null;
        }
        if (tipHomeCommonDialog != null && tipHomeCommonDialog.isShowing()) {
            tipHomeCommonDialog.dismiss();
            tipHomeCommonDialog = null;
        }
        if (selectedFiles != null) {
            selectedFiles.clear();
        }
        if (tempFiles != null) {
            tempFiles.clear();
        }
        if (downloadCompletedMap != null) {
            downloadCompletedMap.clear();
        }
        if (failedDownloadFiles != null) {
            failedDownloadFiles.clear();
        }
    }

    @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
    @Override
    public void onClick(View v, int def) {
        switch (v.getId()) {
            case R.id.iv_back:
                showBack();
                break;
            case R.id.tv_download_progress:
                // Builds a snapshot of every committed file's progress and status and hands it to
                // the progress screen as JSON.
                if (Config.notDoubleChick() && !selectedFiles.isEmpty()) {
                    FileDownloadProgressBean fileDownloadProgressBean = new FileDownloadProgressBean();
                    List<FileDownloadProgressBean.FileDownloadMsgBean> beans = new ArrayList<>();
                    for (Map.Entry<String, String> selectFile : selectedFiles.entrySet()) {
                        FileDownloadProgressBean.FileDownloadMsgBean bean = new FileDownloadProgressBean.FileDownloadMsgBean();
                        int progress = resolveSelectedFileProgress(selectFile.getKey(), selectFile.getValue());
                        bean.setProgress(progress);
                        bean.setStatus(resolveSelectedFileStatus(selectFile.getKey(), progress));
                        bean.setFileName(selectFile.getKey());
                        beans.add(bean);
                    }
                    fileDownloadProgressBean.setData(beans);
                    Intent intent = new Intent(getActivity(), FileDownloadProgressActivity.class);
                    intent.putExtra("data", new Gson().toJson(fileDownloadProgressBean));
                    launcher.launch(intent);
                }
                break;
            case R.id.btn_download:
                if (tempFiles.isEmpty()) {
                    return;
                }
                // The pending picks are committed first. If a download is already running, the new
                // entries are reached later because downMediaFile walks selectedFiles again after
                // each file.
                setFileListUnClickable();
                if (downloadStatus == DOWNLOAD_IDLE) {
                    downMediaFile();
                }
                break;
            case R.id.tv_cancel:
                // Deselects every row and clears all four selection and result maps.
                if (list != null) {
                    for (DateFileDownloadBean dateFileDownloadBean : list) {
                        List<DateFileDownloadBean.FileDownloadBean> fileDownloadBeans = dateFileDownloadBean.getFileList();
                        if (fileDownloadBeans != null) {
                            for (DateFileDownloadBean.FileDownloadBean fileDownloadBean : fileDownloadBeans) {
                                fileDownloadBean.setSelected(false);
                            }
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                selectedFiles.clear();
                tempFiles.clear();
                downloadCompletedMap.clear();
                failedDownloadFiles.clear();
                btnDownload.setText(getString(R.string.NAX_text_102));
                break;
        }
    }

    /**
     * Requests only one file per call: the first in selectedFiles that is neither completed nor
     * failed. Example: with A, B and C selected and A completed, B is requested. When none remain,
     * the status returns to idle.
     */
    private void downMediaFile() {
        downloadStatus = DOWNLOAD_LOADING;
        if (!selectedFiles.isEmpty()) {
            for (Map.Entry<String, String> file : selectedFiles.entrySet()) {
                if (isDownloadFinished(file.getKey())) {
                    continue;
                }
                String posStr = file.getValue();
                String[] arrays = posStr.split("&");
                // These point to the row that receives progress events for this file.
                progressGroupPos = Integer.parseInt(arrays[0]);
                progressRowPos = Integer.parseInt(arrays[1]);
                getSdcardMediaInfo(String.valueOf(file.getKey()));
                LogUtil.d(
                        "FileDownloadWebRtc",
                        "downMediaFile pick fileName=" + file.getKey()
                                + " position=" + file.getValue()
                                + " progressGroupPos=" + progressGroupPos
                                + " progressRowPos=" + progressRowPos
                );
                return;
            }
        }
        downloadStatus = DOWNLOAD_IDLE;
        LogUtil.d(
                "FileDownloadWebRtc",
                "downMediaFile no pending file completed=" + getFinishedDownloadCount()
                        + "/" + selectedFiles.size()
        );
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key opens the same confirmation dialog as the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        // The transcoding helper must exist here, before initListener registers its callback.
        naxMediaTranscodingUtil = new NaxMediaTranscodingUtil();
    }

    /**
     * Creates a new dialog on each call. Its right button returns RESULT_OK to the caller and
     * finishes; its cancel button only closes the dialog.
     */
    private void showBack() {
        tipHomeCommonDialog = new TipHomeCommonDialog(FileDownloadWebRtcActivity.this, "12");
        tipHomeCommonDialog.show();
        if (tipHomeCommonDialog.getWindow() != null) {
            tipHomeCommonDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
            tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Shows the progress dialog, which handleTranscodingResult dismisses, and transcodes the
     * current fileName from the download folder.
     */
    private void transcodingMediaFile() {
        if (naxMediaTranscodingUtil != null) {
            startConfigNet();
            naxMediaTranscodingUtil.transcodingMediaFile(Config.DOWNLOAD_VIDEO_PATH, fileName);
        }

    }


    private void startConfigNet() {
        showProgressDialog(getString(R.string.NAX_text_234));
    }

    private void endConfigNet() {
        dismissProgressDialog();
    }


    /**
     * Example: the first request for X sets reLoadTimes to 0 because the name differs, and a retry
     * of X sets it to 1. A third request for X reaches 2, so X is marked failed and the next file
     * is picked. An empty name requests nothing.
     */
    private void getSdcardMediaInfo(String fileName) {
        if (!StringUtil.isEmpty(fileName)) {
            if (fileName.equals(this.fileName)) {
                reLoadTimes++;
            } else {
                reLoadTimes = 0;
            }
            if (reLoadTimes > 1) {
                endConfigNet();
                cancelCurrentMediaTransfer("request_same_file_too_many_times");
                markDownloadFailed(fileName, true);
                downMediaFile();
                return;
            }
            // Progress is reset so the new file's events are compared from zero.
            num = 0;
            this.fileName = fileName;
            LogUtil.d(
                    "FileDownloadWebRtc",
                    "request next file_download fileName=" + fileName
                            + " reLoadTimes=" + reLoadTimes
                            + " finished=" + getFinishedDownloadCount() + "/" + selectedFiles.size()
            );
            // Starts the WebRTC download for this name; its status comes back through the EventBus
            // handler.
            RtcData.SetFileDownload(fileName);
        }
    }

    /**
     * Runs on the UI thread. It drops results once the activity is finishing or destroyed, and
     * otherwise records the outcome and moves to the next file.
     */
    private void handleTranscodingResult(String fileName, int code) {
        if (mContext == null || mContext.isFinishing() || mContext.isDestroyed()) {
            LogUtil.w("FileDownloadWebRtc", "skip transcoding result because activity is finishing fileName=" + fileName);
            return;
        }
        endConfigNet();
        // The transcode finished, so the static transfer id and path are cleared before the next
        // request.
        resetCurrentMediaTransferState();
        if (code == 0) {
            failedDownloadFiles.remove(fileName);
            downloadCompletedMap.put(fileName, "");
            updateDownloadProgress();
            ToaskUtil.show(getActivity(), getString(R.string.NAX_text_236));
        } else {
            markDownloadFailed(fileName, true);
        }
        LogUtil.d(
                "FileDownloadWebRtc",
                "transcoding handled fileName=" + fileName
                        + " code=" + code
                        + " finished=" + getFinishedDownloadCount() + "/" + selectedFiles.size()
        );
        downMediaFile();
    }

    /**
     * Both successes and failures count as finished, in the progress label and in the logs.
     */
    private int getFinishedDownloadCount() {
        return downloadCompletedMap.size() + failedDownloadFiles.size();
    }

    private boolean isDownloadCompleted(String fileName) {
        return downloadCompletedMap.containsKey(fileName);
    }

    private boolean isDownloadFailed(String fileName) {
        return failedDownloadFiles.contains(fileName);
    }

    private boolean isDownloadFinished(String fileName) {
        return isDownloadCompleted(fileName) || isDownloadFailed(fileName);
    }

    /**
     * An event whose object is not a String, or is an empty String, is treated as belonging to the
     * current file.
     */
    private boolean isCurrentDownloadEvent(AnyEventType event) {
        if (!(event.getObj() instanceof String)) {
            return true;
        }
        String eventFileName = (String) event.getObj();
        return StringUtil.isEmpty(eventFileName) || eventFileName.equals(fileName);
    }

    private int resolveWebRtcProgress(AnyEventType event) {
        // Clamps the event code to 0..100; for example 120 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, event.getCode()));
    }

    /**
     * These static RtcData fields describe the active transfer and are shared outside this class.
     */
    private void resetCurrentMediaTransferState() {
        RtcData.DownFileMediaId = 0;
        RtcData.DownFilePath = null;
    }

    /**
     * With no positive media id there is nothing to cancel, so only the state is reset. Otherwise
     * the client is called by reflection, first with an Integer parameter and then with an int.
     */
    private void cancelCurrentMediaTransfer(String reason) {
        Integer mediaFileId = RtcData.DownFileMediaId > 0 ? RtcData.DownFileMediaId : null;
        if (mediaFileId == null) {
            resetCurrentMediaTransferState();
            return;
        }

        // The cancel method may be declared with a boxed or a primitive id, so try both
        boolean invoked = false;
        try {
            java.lang.reflect.Method method = PeerConnectionClient.class.getMethod("cancelMediaFileTransfer", Integer.class);
            method.invoke(PeerConnectionClient.instance(), mediaFileId);
            invoked = true;
        } catch (NoSuchMethodException ignored) {
        } catch (Exception e) {
            LogUtil.w("FileDownloadWebRtc", "cancel media transfer failed mediaId=" + mediaFileId
                    + " reason=" + reason + " error=" + e.getMessage());
        }

        if (!invoked) {
            try {
                java.lang.reflect.Method method = PeerConnectionClient.class.getMethod("cancelMediaFileTransfer", int.class);
                method.invoke(PeerConnectionClient.instance(), mediaFileId.intValue());
                invoked = true;
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) {
                LogUtil.w("FileDownloadWebRtc", "cancel media transfer failed mediaId=" + mediaFileId
                        + " reason=" + reason + " error=" + e.getMessage());
            }
        }

        LogUtil.d("FileDownloadWebRtc", "cancel media transfer mediaId=" + mediaFileId
                + " reason=" + reason + " invoked=" + invoked);
        // State is reset whether or not a cancel method was found or succeeded.
        resetCurrentMediaTransferState();
    }

    private void cancelOngoingDownloadIfNeeded() {
        // Returns early only when nothing is loading, no media id is set and no file name is
        // recorded.
        if (downloadStatus != DOWNLOAD_LOADING && RtcData.DownFileMediaId <= 0 && StringUtil.isEmpty(fileName)) {
            return;
        }
        downloadStatus = DOWNLOAD_IDLE;
        reLoadTimes = 0;
        num = 0;
        endConfigNet();
        cancelCurrentMediaTransfer("activity_destroy");
        // Clearing the name means a later request for the same file is not counted as a retry.
        fileName = "";
    }

    /**
     * Moves a name into the failed set, writes 101 as its row progress and refreshes the label. It
     * also posts a -2 status event, which the EventBus handler ignores. The toast appears only the
     * first time a name fails.
     */
    private void markDownloadFailed(String fileName, boolean showToast) {
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        boolean added = failedDownloadFiles.add(fileName);
        downloadCompletedMap.remove(fileName);
        updateFileItemNum(fileName, 101);
        updateDownloadProgress();
        EventBus.getDefault().post(new AnyEventType("event_device_webrtc_f_down_status", -2, 0, fileName));
        if (showToast && added) {
            ToaskUtil.show(getActivity(), getString(R.string.NAX_text_220));
        }
    }

    private void updateDownloadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label reads as finished over committed, for example 2 of 5 when one file
                // completed and one failed.
                String progressTx = getString(R.string.NAX_text_101) + "(" + getFinishedDownloadCount() + "/" + selectedFiles.size() + ")";
                tvDownloadProgress.setText(progressTx);
            }
        });
    }

    /**
     * Writes a progress value into the row the committed position points to. A bad or stale
     * position is swallowed and leaves the row unchanged.
     */
    private void updateFileItemNum(String fileName, int progress) {
        if (list == null || StringUtil.isEmpty(fileName)) {
            return;
        }
        String posStr = selectedFiles.get(fileName);
        if (StringUtil.isEmpty(posStr)) {
            return;
        }
        try {
            String[] array = posStr.split("&");
            int groupPos = Integer.parseInt(array[0]);
            int rowPos = Integer.parseInt(array[1]);
            list.get(groupPos).getFileList().get(rowPos).setNum(progress);
            runOnUiThread(() -> {
                DateFileDownloadAdapter.VH viewHolderForPosition = (DateFileDownloadAdapter.VH) recyclerView.findViewHolderForPosition(groupPos);
                if (viewHolderForPosition != null) {
                    RecyclerView.Adapter<?> adapter = Objects.requireNonNull(viewHolderForPosition.recyclerView.getAdapter());
                    adapter.notifyItemChanged(rowPos);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Completed gives 100 and failed gives 0. Otherwise the row's stored value is used if it lies
     * in 1..100, so 101 and 0 are skipped, and the live num is the fallback for the current file.
     */
    private int resolveSelectedFileProgress(String fileName, String posStr) {
        if (isDownloadCompleted(fileName)) {
            return 100;
        }
        if (isDownloadFailed(fileName)) {
            return 0;
        }
        if (list == null || StringUtil.isEmpty(posStr)) {
            return fileName.equals(this.fileName) ? Math.max(num, 0) : 0;
        }
        try {
            String[] arrays = posStr.split("&");
            int groupPos = Integer.parseInt(arrays[0]);
            int rowPos = Integer.parseInt(arrays[1]);
            int progress = list.get(groupPos).getFileList().get(rowPos).getNum();
            if (progress > 0 && progress <= 100) {
                return progress;
            }
        } catch (Exception ignored) {
        }
        return fileName.equals(this.fileName) ? Math.max(num, 0) : 0;
    }

    /**
     * Returns 2 for a failed file, 1 for a file with no progress that is not the current one, and
     * 0 otherwise.
     */
    private int resolveSelectedFileStatus(String fileName, int progress) {
        if (isDownloadFailed(fileName)) {
            return 2;
        }
        return progress <= 0 && !fileName.equals(this.fileName) ? 1 : 0;
    }

    /**
     * Commits pending picks into selectedFiles, locks their rows against further clicks and resets
     * the button. Committing a name again overwrites its stored position.
     */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void setFileListUnClickable() {
        if (!tempFiles.isEmpty()) {
            for (Map.Entry<String, String> file : tempFiles.entrySet()) {
                selectedFiles.put(file.getKey(), file.getValue());
                String posStr = file.getValue();
                String[] arrays = posStr.split("&");
                int groupPos = Integer.parseInt(arrays[0]);
                int rowPos = Integer.parseInt(arrays[1]);
                list.get(groupPos).getFileList().get(rowPos).setClickable(false);
            }
            tempFiles.clear();
            adapter.notifyDataSetChanged();
            btnDownload.setText(getResources().getString(R.string.NAX_text_102));
            btnDownload.setBackgroundResource(R.drawable.background_video_zoom);
        }
        // The label is refreshed even when there were no pending picks.
        updateDownloadProgress();
    }

}
