/*
 * Drives a playback screen that replays AVI recordings stored on a device's SD card: it asks the
 * device manager for the recording dates, then that date's file names, then one file's info, and
 * then streams that file. Device replies arrive as EventBus events and are handled in
 * onDeviceEvent, where each event code triggers the next request. The boolean isInitialized marks
 * whether the first automatic pass (latest date, first file) has finished; after that, the same
 * replies drive the calendar and the file list the user picks from. Streamed AVI bytes arrive
 * through onAviDataEvent and are written both to a native FIFO at fifoFullPathName and to a local
 * copy under the app's external files directory. A self-rescheduling Handler message keeps the
 * seek bar and time labels in step with the SyrerixLiveStreamView player.
 */
package com.syrerix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.adapter.VideoAdapter;
import com.syrerix.bean.SyrerixSdcardAviInfoBean;
import com.syrerix.bean.SyrerixXmlConfigBean;
import com.syrerix.event.SyrerixAviDataEvent;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.event.SyrerixServerEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;
import com.syrerix.widget.SyrerixLiveStreamView;
import com.syrerix.widget.SyrerixRecordView;
import com.syrerix.SyrerixVideoView;
import com.syrerix.widget.aviplayer.bean.MarginDecoration;
import com.syrerix.widget.aviplayer.icallback.EndlessRecyclerOnScrollListener;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;
import com.syrerix.widget.aviplayer.tool.ListPageUtil;
import com.syrerix.widget.aviplayer.tool.MyDeviceInforHelper;
import com.syrerix.widget.aviplayer.tool.WkAnimationTool;
import com.syrerix.widget.aviplayer.tool.WkLog;
import com.syrerix.widget.aviplayer.widget.ActionSheetDialog;
import com.syrerix.widget.aviplayer.widget.PlayerOpionPopuWindow;
import com.syrerix.widget.calendar.bean.DateEntity;
import com.syrerix.widget.calendar.utils.DataUtils;
import com.syrerix.widget.calendar.view.DatePopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.syrerix.media.player.IMediaPlayer;

public class SyrerixPlaybackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Syrerix";
    /**
     * Upper bound of the seek bar, set in initViews; updateProgress scales the play position into
     * the range 0..MAX_SEEK.
     */
    private static final int MAX_SEEK = 100;
    /**
     * Only message type ControlHandler reacts to; onDestroy removes pending copies of it so the
     * refresh loop stops.
     */
    private static final int MSG_UPDATE_SEEK = 10086;
    private static final String SCREEN_SHOT_FMT = "yyyyMMddHHmmss";
    private static final String DATE_FMT_SPLIT = "yyyy-MM-dd";
    private static final String DATE_FMT_NO_SPLIT = "yyyyMMdd";
    private static final String AVI_FILE_SUFFIX = ".avi";
    /**
     * Number of file names ListPageUtil hands to the adapter per page, both on first load and on
     * each endless-scroll load.
     */
    private static final int AVI_FILE_PAGE_SIZE = 30;
    /**
     * Sentinel for tempScreenWidth meaning the screen width has not been measured yet.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Starts this screen with startActivityForResult, so the caller receives whatever result
     * setCloseResult sets when the user goes back to live view.
     */
    public static void intentTo(Activity activity, int requestCode) {
        SyrerixLog.d(TAG, "intentTo新版回放页面");
        Intent intent = new Intent(activity, SyrerixPlaybackActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the live flag before the base class runs its onCreate, so anything that reads
        // SyrerixVideoView.isLiving during creation already sees playback mode.
        SyrerixVideoView.isLiving = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_playback);
        context = this;

        // Registration comes before loadData so that no device reply to loadPlayback is delivered
        // while this screen is not yet subscribed.
        EventBus.getDefault().register(this);
        //初始化UI
        initViews();
        //初始化UI监听器
        initViewListener();
        // Posting with zero delay runs resetPlayerViewSize after onCreate returns and the current
        // main-thread message has finished, rather than inline.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                resetPlayerViewSize();
            }
        }, 0);
        //初始化进度更新Handler
        controlHandler = new ControlHandler();

        //加载数据
        loadData();
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "回放页面onDestroy");
        // Tear-down order: release the FIFO streams and native pipe, release the player, stop the
        // progress loop, then tell the device manager playback is over, and unsubscribe last.
        closeFifo();
        videoView.release(true);
        controlHandler.removeMessages(MSG_UPDATE_SEEK);
        SyrerixDeviceManager.instance().unloadPlayback(params.devId);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private static final int REQUEST_CODE_PERMISSION = 999;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored; only the request made with
        // REQUEST_CODE_PERMISSION can restart loading.
        if (REQUEST_CODE_PERMISSION != requestCode) {
            SyrerixLog.e(TAG, "权限请求码不匹配:" + requestCode);
            return;
        }
        // With mismatched arrays the per-index pairing below would be wrong, so the whole result
        // is dropped.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }

        // Counts granted entries; a denial whose rationale should be shown finishes the screen,
        // otherwise it only shows a toast.
        int authGranted = 0;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                ++authGranted;
            } else {
                //判断是否需要向用户解释此权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
                    finish();
                } else {
                    showShortToast(getResources().getString(R.string.msg_permission));
                }
            }
        }
        // Data is reloaded only when every requested permission was granted; for example, 2 of 3
        // granted leaves authGranted at 2 and nothing loads.
        if (grantResults.length == authGranted) {
            //权限全部通过，加载数据
            loadData();
        }
    }

    /**
     * 检查录音与存储权限，未授权时发起请求
     */
    private boolean checkSelfPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }


    /**
     * ##############################以下是回放功能
     */
    private Context context;
    private RelativeLayout layoutContainer; //播放器容器
    private RelativeLayout rootView;        //根容器

    private RelativeLayout btnBack;         //控制层顶部
    private ImageView btnSetting;           //控制层顶部
    private ImageView btnShare;
    private TextView titleLabel;
    private ImageView btnBigPlay;           //中央按钮
    private ImageView btnSmallPlay;         //控制层底部
    private ImageView btnFullScreen;        //控制层底部
    private SeekBar seekProgress;           //控制层底部
    private TextView positionLabel;         //控制层底部
    private TextView durationLabel;         //控制层底部

    private RelativeLayout btnShortCutFullscreen;   //控制层长按钮
    private RelativeLayout btnRecordFullscreen;
    private RelativeLayout btnSpeakerFullscreen;
    private RelativeLayout btnMultipleFullscreen;

    private RelativeLayout btnShortCut;     //控制层长按钮
    private RelativeLayout btnSpeaker;      //普通模式下3个摆钮
    private RelativeLayout btnIrLed;        //普通模式下3个摆钮
    private RelativeLayout btnRecord;       //控制层长按钮
    private RelativeLayout btnMultiple;     //控制层长按钮
    private RelativeLayout btnHd;

    private SyrerixLiveStreamView videoView;          //播放器

    private ImageView imgSavePic;
    private ImageView imgVoice;
    private ImageView imgIrLed;
    private ImageView imgVideo;
    private ImageView imgMultiple;
    private ImageView imgHd;

    private LinearLayout layoutTop;
    private LinearLayout layoutBottom;
    private LinearLayout buttons; //较小图标按钮
    private LinearLayout buttonsFullScreen;

    private ControlHandler controlHandler;


    //日历控件
    private DatePopupWindow popupWindow;
    private TextView dateLabel;
    private LinearLayout btnSelectCalendar;

    //配置检测参数
    private String selectedDate;
    /**
     * Name of the file being played; set before the stream is stopped so the stop reply (code
     * 2005) requests info for the new file.
     */
    private String selectedFileName;//保存选择的目标文件名
    /**
     * Bytes of the current file received so far, summed in onAviDataEvent; reset to 0 when file
     * info arrives and when the local record is closed.
     */
    private int localFileOffset;
    /**
     * File size the device reported in its info reply (code 2003); 0 when no file is open.
     */
    private int localFileTotalSize;
    //返回直播
    private LinearLayout btnRetLive;
    //录像回看界面 文件名列表 布局
    private RecyclerView recyclerView;
    //录像回看 文件名列表适配器
    private VideoAdapter adapter;
    //基础配置
    private PlayerOpionPopuWindow playerOpionPopuWindow;
    /**
     * Path of the FIFO in the app's private data directory; rebuilt on every openLocalFifo.
     */
    private String fifoFullPathName;
    //fifo流
    private FileInputStream fifoInputStream;
    private FileOutputStream fifoOutputStream;
    //是否已完成首次加载
    private boolean isInitialized;
    private ListPageUtil listPageUtil;
    private String localFileName;
    private FileOutputStream fileOutputStream;
    private boolean isFullScreen;

    /**
     * 加载数据
     */
    private void loadData() {
        // The load dialog stays up until the first device event arrives; onDeviceEvent hides it on
        // every code.
        showLoadDialog();
        SyrerixDeviceManager.instance().loadPlayback(params);
    }

    private void initViews() {
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        layoutContainer = (RelativeLayout) rootView.findViewById(R.id.layout_container);
        btnBigPlay = (ImageView) layoutContainer.findViewById(R.id.btn_big_play);
        vRecord = (SyrerixRecordView) layoutContainer.findViewById(R.id.v_record);
        videoView = (SyrerixLiveStreamView) layoutContainer.findViewById(R.id.video_view);

        layoutTop = (LinearLayout) layoutContainer.findViewById(R.id.layout_top);
        btnBack = (RelativeLayout) layoutTop.findViewById(R.id.btn_back);
        btnSetting = (ImageView) layoutTop.findViewById(R.id.btn_setting);
        btnShare = (ImageView) layoutTop.findViewById(R.id.btn_share);
        titleLabel = (TextView) layoutTop.findViewById(R.id.title_label);

        layoutBottom = (LinearLayout) layoutContainer.findViewById(R.id.layout_bottom);
        btnSmallPlay = (ImageView) layoutBottom.findViewById(R.id.btn_small_play);
        btnFullScreen = (ImageView) layoutBottom.findViewById(R.id.btn_full_screen);
        seekProgress = (SeekBar) layoutBottom.findViewById(R.id.seekProgress);
        positionLabel = (TextView) layoutBottom.findViewById(R.id.position);
        durationLabel = (TextView) layoutBottom.findViewById(R.id.duration);

        buttonsFullScreen = (LinearLayout) layoutContainer.findViewById(R.id.buttons_fullscreen);
        btnShortCutFullscreen = (RelativeLayout) buttonsFullScreen.findViewById(R.id.btn_short_cut_fullscreen);
        btnRecordFullscreen = (RelativeLayout) buttonsFullScreen.findViewById(R.id.btn_record_fullscreen);
        btnSpeakerFullscreen = (RelativeLayout) buttonsFullScreen.findViewById(R.id.btn_speaker_fullscreen);
        btnMultipleFullscreen = (RelativeLayout) buttonsFullScreen.findViewById(R.id.btn_multiple_fullscreen);

        buttons = (LinearLayout) findViewById(R.id.buttons);
        btnShortCut = (RelativeLayout) buttons.findViewById(R.id.btn_short_cut);
        btnSpeaker = (RelativeLayout) buttons.findViewById(R.id.btn_speaker);
        btnIrLed = (RelativeLayout) buttons.findViewById(R.id.btn_ir_led);
        btnRecord = (RelativeLayout) buttons.findViewById(R.id.btn_record);
        btnMultiple = (RelativeLayout) buttons.findViewById(R.id.btn_multiple);
        btnHd = (RelativeLayout) buttons.findViewById(R.id.btn_hd);

        imgSavePic = (ImageView) btnShortCut.findViewById(R.id.imgSavePic);
        imgVoice = (ImageView) btnSpeaker.findViewById(R.id.imgVoice);
        imgIrLed = (ImageView) btnIrLed.findViewById(R.id.imgIrLed);
        imgVideo = (ImageView) btnRecord.findViewById(R.id.imgVideo);
        imgMultiple = (ImageView) btnMultiple.findViewById(R.id.imgMultiple);
        imgHd = (ImageView) btnHd.findViewById(R.id.imgHd);


        //日历控件相关
        btnSelectCalendar = (LinearLayout) findViewById(R.id.btn_select_calendar);
        btnRetLive = (LinearLayout) findViewById(R.id.btn_ret_live);
        dateLabel = (TextView) findViewById(R.id.date_label);
        //文件名RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.file_name_list);
        //设置成固定大小
        recyclerView.setHasFixedSize(true);
        //创建垂直线性布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new MarginDecoration(context));
        // Endless scrolling pulls the next page from listPageUtil after a fixed 500 ms delay while
        // the load dialog is shown.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                //显示加载动画
                showLoadDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadDialog();
                        // No file list has arrived yet, so there is nothing to page through.
                        if (listPageUtil == null) {
                            return;
                        }

                        // Once every page has been handed out, the adapter is told there is no
                        // more data and nothing is added.
                        if (!listPageUtil.hasNext()) {
                            adapter.setHasMoreData(false);
                            return;
                        }
                        List<String> moreData = listPageUtil.nextPage();
                        adapter.setHasMoreData(true);
                        adapter.updateData(moreData);
                    }
                }, 500);
            }
        });

        //隐藏设置、扬声器、红外线、高清按钮
        btnSetting.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnIrLed.setVisibility(View.GONE);
        btnHd.setVisibility(View.GONE);

        // Touches on the video surface toggle the top and bottom control bars through
        // tvTouchListener.
        videoView.setOnTouchListener(tvTouchListener);
        seekProgress.setMax(MAX_SEEK);
    }

    /**
     * 初始化视频文件名RecyclerView
     *
     * @param totals       视频文件名
     * @param itemPageSize 页大小
     */
    private void initRecycleView(List<String> totals, int itemPageSize) {
        // A new pager and adapter are built for every file list that arrives, so paging always
        // restarts at the first AVI_FILE_PAGE_SIZE names.
        listPageUtil = new ListPageUtil(totals, itemPageSize);
        List<String> currentPageDatas = listPageUtil.nextPage();
        adapter = new VideoAdapter(currentPageDatas, new SelectCallBack() {
            @Override
            public void setSelectedCallBack(int pos, String fileName) {

                // Picking the file that is already selected only shows a toast and does not
                // restart the stream.
                if (fileName.equals(selectedFileName)) {
                    Resources resources = getResources();
                    showShortToast(resources.getString(R.string.playback_current_file));
                    return;
                }
                // The name is stored before stopping the stream because the stop reply (code 2005)
                // reads selectedFileName to fetch the new file's info, which then starts its
                // stream.
                selectedFileName = fileName;
                showLoadDialog();
                SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
            }
        });

        recyclerView.setAdapter(adapter);

    }

    /**
     * 初始化监听器
     */
    private void initViewListener() {
        btnBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnBigPlay.setOnClickListener(this);
        btnSmallPlay.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        btnShortCut.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnMultiple.setOnClickListener(this);
        //全屏模式下的按钮
        btnShortCutFullscreen.setOnClickListener(this);
        btnRecordFullscreen.setOnClickListener(this);
        btnSpeakerFullscreen.setOnClickListener(this);
        btnMultipleFullscreen.setOnClickListener(this);
        btnSelectCalendar.setOnClickListener(this);
        btnRetLive.setOnClickListener(this);

    }

    private void showCalendarPopupWindow(List<String> datesList) {
        // selectedDate is kept as yyyyMMdd; the calendar wants yyyy-MM-dd, so it is converted here
        // and converted back after a pick.
        String currentDate = SyrerixUtils.formatDate(selectedDate, DATE_FMT_NO_SPLIT, DATE_FMT_SPLIT);
        // An empty result means no date is selected yet or the conversion gave nothing, so no
        // calendar is shown.
        if (TextUtils.isEmpty(currentDate)) {
            SyrerixLog.e(TAG, "当前日期字符串为空");
            return;
        }
        popupWindow = new DatePopupWindow(context, currentDate, datesList);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        //指定日期触发
        popupWindow.setOnItemClick(new DatePopupWindow.OnItemClick() {
            @Override
            public void onItemClick(String currentData) {
                // The clicked date is checked against the dates of its week; only a match leads to
                // a file-list request for that date.
                List<DateEntity> current = DataUtils.getWeek(currentData);
                //遍历当前周
                for (int i = 0; i < current.size(); i++) {
                    if (currentData.equals(current.get(i).date)) {
                        String date = current.get(i).date;
                        dateLabel.setText(currentData);
                        //拉取视频文件名列表，需要传入日期
                        //加上转菊花逻辑
                        showLoadDialog();
                        // The picked yyyy-MM-dd date becomes selectedDate again in yyyyMMdd form,
                        // the form sent to the device; the reply (code 2002) closes this popup.
                        selectedDate = SyrerixUtils.formatDate(date, DATE_FMT_SPLIT, DATE_FMT_NO_SPLIT);
                        SyrerixDeviceManager.instance().getDeviceSdcardAviFileNameList(params.devId, selectedDate);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 隐藏日历窗口
     */
    private void hideCalendarPopupWindow() {
        // Safe to call when no calendar is open; clearing the field lets the next date-list reply
        // build a new popup.
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
        popupWindow = null;
    }

    @Override
    public void onClick(View view) {
        Resources res = getResources();
        int id = view.getId();
        if (id == R.id.btn_back) {
            // In full screen the back button only leaves full screen; otherwise it asks before
            // stopping the SD stream and returning to live view.
            if (!isFullScreen) {
                showAlertDialog(res.getString(R.string.dlg_return_live_title), res.getString(R.string.playback_return_live),
                        (dialog, which) -> {
                            SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                            setCloseResult();
                        }, res.getString(R.string.dlg_cancel), (dialog, which) -> {

                        });
            } else {
                //取消全屏
                exitFullScreen();
            }
        } else if (id == R.id.btn_full_screen) {
            // One button toggles both ways, using isFullScreen to choose the direction.
            if (!isFullScreen) {
                showShortToast(res.getString(R.string.common_enter_fullscreen));
                enterFullScreen();
            } else {
                showShortToast(res.getString(R.string.common_exit_fullscreen));
                exitFullScreen();
            }
        } else if (id == R.id.btn_share) {
            showShortToast(res.getString(R.string.playback_developing));
        } else if (id == R.id.btn_setting) {
            showShortToast(res.getString(R.string.playback_developing));
        } else if (id == R.id.btn_small_play || id == R.id.btn_big_play) {
            // The same toggle serves the small bottom button and the large centre button.
            if (videoView.isPlaying()) {
                videoView.pause();
                uiPlayerButtonStateChange(true);
            } else {
                uiPlayerButtonStateChange(false);
                videoView.start();
            }
        } else if (id == R.id.btn_short_cut_fullscreen) {
            showShortToast("imgSavePic_fullScreen");
        } else if (id == R.id.btn_short_cut) {
            //暂无操作
        } else if (id == R.id.btn_record_fullscreen) {
            showShortToast("imgVideo_fullScreen");
        } else if (id == R.id.btn_record) {
            // Only the selected state and the record animation change here; no recording call is
            // made.
            imgVideo.setSelected(!imgVideo.isSelected());
            if (imgVideo.isSelected()) {
                showShortToast(res.getString(R.string.common_record_start));
                vRecord.showRecordAnimation();
            } else {
                showShortToast(res.getString(R.string.common_record_stop));
                vRecord.hideRecordAnimation();
            }
        } else if (id == R.id.btn_speaker_fullscreen) {
            showShortToast("imgVoice_fullScreen");
        } else if (id == R.id.btn_speaker) {
            showShortToast(res.getString(R.string.playback_developing));
            imgVoice.setSelected(!imgVoice.isSelected());
            if (imgVoice.isSelected()) {
                showShortToast("静音");
            } else {
                showShortToast("关闭静音");
            }
        } else if (id == R.id.btn_multiple_fullscreen) {
            showShortToast("imgMultiple_fullScreen");
        } else if (id == R.id.btn_multiple) {
            // Speed choices are offered in a popup in full screen and in an action sheet
            // otherwise; either way the choice is only logged.
            if (isFullScreen) {
                showOptionSettingWindow(Arrays.asList("正常", "8倍速", "4倍速", "2倍速"));
            } else {
                showActionSheetDialog(new String[]{"正常速度", "8倍速", "4倍速", "2倍速"}, context);
            }
        } else if (id == R.id.btn_select_calendar) {
            //点击拉取回放所有日期列表
            showLoadDialog();
            // The reply arrives as code 2001; once the first file list has loaded, that reply
            // opens the calendar instead of auto-selecting a date.
            SyrerixDeviceManager.instance().getDeviceSdcardAviDateList(params.devId);
        } else if (id == R.id.btn_ret_live) {
            // Same confirm-then-stop flow as the back button outside full screen.
            showAlertDialog(res.getString(R.string.dlg_return_live_title), res.getString(R.string.playback_return_live),
                    (dialog, which) -> {
                        SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                        setCloseResult();
                    }, res.getString(R.string.dlg_cancel), (dialog, which) -> {

                    });
        }
    }

    @Override
    public void onBackPressed() {
        SyrerixLog.d(TAG, "回看页面侦测到回退键事件");
        Resources res = getResources();
        // The system back key always asks for confirmation, even in full screen, instead of
        // finishing directly.
        showAlertDialog(res.getString(R.string.dlg_return_live_title), res.getString(R.string.playback_return_live),
                (dialog, which) -> {
                    //调用SDK接口
                    SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                    setCloseResult();
                }, res.getString(R.string.dlg_cancel), (dialog, which) -> {

                });
    }


    /**
     * 显示SpinnerPopWindow
     */
    private void showOptionSettingWindow(List<String> optionalValues) {
        // The popup is built once with the list given on first use; a selection dismisses and
        // clears it, so the next open builds a new one.
        if (null == playerOpionPopuWindow) {
            playerOpionPopuWindow = new PlayerOpionPopuWindow(context, optionalValues, new PlayerOpionPopuWindow.OptionValueSelectedCallBack() {
                @Override
                public void onSelected(int pos, final String data) {
                    WkLog.showLog("选中 " + pos + " " + data);
                    playerOpionPopuWindow.dismiss();
                    playerOpionPopuWindow = null;
                }
            });
        }

        playerOpionPopuWindow.showAtLocation(rootView, Gravity.TOP | Gravity.END, 0, 100);
    }

    /**
     * 退出Activity
     */
    private void exitActivity() {
        if (System.currentTimeMillis() - lastTime < 2000) {
            finish();
        } else {
            lastTime = System.currentTimeMillis();
            showShortToast(getResources().getString(R.string.playback_tap_again_exit));
        }
    }


    /**
     * 第一次加载的屏幕宽度
     */
    private int tempScreenWidth = INVALID_VALUE;

    private void resetPlayerViewSize() {
        // The width is measured once and reused, so later calls, such as leaving full screen,
        // restore the size from the first measurement.
        if (tempScreenWidth == INVALID_VALUE) {
            tempScreenWidth = MyDeviceInforHelper.getWidth(this);
        }
        //4:3
        int playVideoHeight = (int) (tempScreenWidth * 0.75);
        // Height is three quarters of the width; for a 1080 px width the container becomes 1080 x
        // 810.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                tempScreenWidth, playVideoHeight);
        layoutContainer.setLayoutParams(layoutParams);
    }

    private void switchButtonsOfNormalAndFullMode(boolean isFullMode) {
        if (isFullMode) {
            //隐藏
            buttons.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            buttonsFullScreen.setVisibility(View.VISIBLE);
        } else {
            buttons.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);
            buttonsFullScreen.setVisibility(View.GONE);
        }
    }

    /**
     * 展示ActionSheetDialog
     */
    private void showActionSheetDialog(final String[] strings, Context context) {
        // A null array shows no sheet.
        if (strings == null) {
            return;
        }
        ActionSheetDialog.OnSheetItemClickListener itemListener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // The listener maps which to strings[which - 1], so a which of 1 logs the first
                // option.
                WkLog.showLog("选中：" + "which=" + which + "  " + strings[which - 1]);
            }
        };


        ActionSheetDialog dialog = new ActionSheetDialog(context);
        dialog.builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        for (String value : strings) {
            dialog.addSheetItem(value, ActionSheetDialog.SheetItemColor.Blue, itemListener);
        }
        dialog.show();
    }

    /**
     * 开启全屏模式
     */
    private void enterFullScreen() {
        // A second call while already in full screen changes nothing.
        if (isFullScreen) {
            return;
        }
        isFullScreen = true;
        //宽高铺满父布局
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutContainer.setLayoutParams(layoutParams);
        setFullScreenConfig();
    }

    /**
     * 退出全屏模式
     */
    private void exitFullScreen() {
        // No guard here: every call resets the flag and restores the 4:3 size from
        // resetPlayerViewSize.
        isFullScreen = false;
        resetPlayerViewSize();
        setNotFullScreenConfig();
    }

    /**
     * 打开fifo
     */
    private void openLocalFifo() {
        //关闭流
        closeFifo();
        //使用私有目录
        fifoFullPathName = context.getApplicationInfo().dataDir + File.separator + "fifo_avi";

        //先删除
        File fifoFile = new File(fifoFullPathName);
        // A file left over at the path is removed before the native layer creates the pipe there.
        if (fifoFile.exists()) {
            fifoFile.delete();
        }
        //在Native层创建管道
        boolean res = SyrerixJni.instance().openAviFifo(fifoFullPathName);
        // If the pipe cannot be created, no streams are opened, so feedOutputFileStreams skips the
        // FIFO write.
        if (!res) {
            SyrerixLog.e(TAG, "创建AVI_FIFO失败");
            return;
        }

        //打开输入输出流
        File file = new File(fifoFullPathName);
        // Both the reading and the writing stream are opened on the same pipe path; the writing
        // one receives the AVI bytes.
        try {
            fifoInputStream = new FileInputStream(file);
            fifoOutputStream = new FileOutputStream(file);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "打开流失败" + e.getLocalizedMessage());
        }
    }

    /**
     * 关闭fifo流
     */
    private void closeFifo() {
        // Does nothing unless both streams exist.
        if (fifoInputStream == null || null == fifoOutputStream) {
            return;
        }
        try {
            fifoInputStream.close();
            fifoOutputStream.close();
        } catch (IOException e) {
            SyrerixLog.w(TAG, "关闭fifo流失败:" + e.getLocalizedMessage());
        } finally {
            // Fields are cleared and the native pipe closed even when closing a stream throws, so
            // a later openLocalFifo starts fresh.
            fifoInputStream = null;
            fifoOutputStream = null;
            //关闭Native层
            SyrerixJni.instance().closeAviFifo();
        }
    }

    /**
     * 将avi数据写入到fifo和保存到本地
     */
    private void feedOutputFileStreams(byte[] data) {
        // A failed fifo write does not skip the local file write for that chunk.
        try {
            // A null stream, such as before file info has arrived or after closeFifo, just skips
            // that write.
            if (null != fifoOutputStream) {
                fifoOutputStream.write(data);
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入文件流失败:" + e.getLocalizedMessage());
        }
        try {
            if (null != fileOutputStream) {
                fileOutputStream.write(data);
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入文件流失败:" + e.getLocalizedMessage());
        }
    }

    /**
     * 打开本地文件流存储
     *
     * @param srcFileName 原始文件名
     */
    private void openLocalRecord(String srcFileName) {
        // Any earlier local file is flushed and closed first, which also resets the offset and
        // total counters.
        if (null != fileOutputStream) {
            closeLocalRecord();
        }
        // The copy is named after the device file plus ".avi"; FileOutputStream starts it empty,
        // replacing an earlier copy of the same name.
        File localFile = new File(context.getExternalFilesDir(null), srcFileName + AVI_FILE_SUFFIX);
        try {
            localFileName = localFile.getAbsolutePath();
            fileOutputStream = new FileOutputStream(localFile);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "打开本地文件流失败:" + e.getLocalizedMessage());
        }
    }

    /**
     * 关闭本地存储文件流
     */
    private void closeLocalRecord() {
        // Safe to call when no local file is open.
        if (null == fileOutputStream) {
            return;
        }
        SyrerixLog.i(TAG, "释放本地文件存储输出流对象");
        try {
            // Flushing before close makes sure buffered bytes reach the file.
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            SyrerixLog.w(TAG,
                    "释放本地AVI文件缓存输出流对象失败:" + e.getLocalizedMessage());
        } finally {
            // Counters are reset along with the stream so a new file starts from zero.
            fileOutputStream = null;
            localFileOffset = 0;
            localFileTotalSize = 0;
        }
    }

    /**
     * 检查文件名称是否合法
     *
     * @param localFileName 文件名称
     */
    private boolean checkFileName(String localFileName) {
        //格式：yyyyMMddHHmmss
        String dayText = "";
        String hourText = "";
        String minuteText = "";
        try {
            dayText = localFileName.substring(0, 8);
            hourText = localFileName.substring(8, 10);
            minuteText = localFileName.substring(10, 12);
            int day = Integer.parseInt(dayText);
            int hour = Integer.parseInt(hourText);
            int minute = Integer.parseInt(minuteText);
            String info = String.format(Locale.getDefault(), "d:%d h:%d m:%d", day, hour, minute);
            SyrerixLog.d(TAG, info);
            return true;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            SyrerixLog.e(TAG, "文件名不合法:" + localFileName);
            return false;
        }
    }

    private boolean isFileExist(String localFileName) {
        File file = new File(context.getExternalFilesDir(null), localFileName + AVI_FILE_SUFFIX);
        return file.exists();
    }

    private boolean checkFileSize(String srcFileName, int fileSize) {
        File file = new File(context.getExternalFilesDir(null), srcFileName + AVI_FILE_SUFFIX);
        return file.exists() && (fileSize == file.length());
    }


    private SyrerixRecordView vRecord;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(SyrerixServerEvent pEvent) {
        // Maps server result codes to toasts: -1 shows the message carried in obj, 103 and 203
        // show the timeout text, 200 shows the SD result; other codes are ignored.
        switch (pEvent.code) {
            case -1:
                showShortToast((String) pEvent.obj);
                break;
            case 103:
                SyrerixLog.d(TAG, "请求超时");
                showShortToast(context.getString(R.string.common_request_timeout));
                break;
            case 200:
                showShortToast("SD:" + pEvent.obj);
                break;
            case 203:
                SyrerixLog.d(TAG, "SD请求超时");
                showShortToast(context.getString(R.string.common_request_timeout));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(SyrerixDeviceEvent pEvent) {
        // Every device event hides the load dialog first, so a spinner shown before a request ends
        // when any reply arrives.
        hideLoadDialog();
        switch (pEvent.code) {
            // Code 3: live streaming has stopped, which starts the playback chain by asking for
            // the SD card's recording dates.
            case 3:
                SyrerixLog.i(TAG, "回放页面——设备实时流停止");
                //请求SD卡存在的日期列表
                SyrerixDeviceManager.instance().getDeviceSdcardAviDateList(params.devId);
                break;
            // Code 2001: list of dates in yyyyMMdd form. Before the first file list arrives, the
            // last entry is selected automatically; after that, the list feeds the calendar popup.
            case 2001:
                //日期列表
                List<String> dateList = (List<String>) pEvent.obj;
                //初始化成功后，默认获取最近一次日期列表
                if (!isInitialized) {
                    // An empty list on the first pass ends the chain with a toast, and
                    // isInitialized stays false.
                    int len = dateList.size();
                    if (len > 0) {
                        //默认获取最新日期的列表
                        String recent = dateList.get(len - 1);
                        // selectedDate keeps the raw yyyyMMdd text used in device requests; only
                        // the label shows the yyyy-MM-dd form.
                        selectedDate = recent;
                        recent = SyrerixUtils.formatDate(recent, DATE_FMT_NO_SPLIT, DATE_FMT_SPLIT);
                        dateLabel.setText(recent);
                        SyrerixDeviceManager.instance().getDeviceSdcardAviFileNameList(params.devId, selectedDate);
                    } else {
                        hideLoadDialog();
                        showShortToast(getResources().getString(R.string.playback_date_list_empty));
                    }
                } else {
                    // Later replies come from the calendar button; an empty or null list shows a
                    // toast instead of the popup.
                    hideLoadDialog();
                    //打开日历窗
                    if (dateList == null || dateList.size() == 0) {
                        showShortToast(getResources().getString(R.string.playback_date_list_empty));
                    } else {
                        showCalendarPopupWindow(dateList);
                    }
                }
                break;
            // Code 2002: file names for one date. They always refresh the list; only the first
            // reply picks a file, and later replies close the calendar.
            case 2002:
                //日期、文件名列表
                SyrerixXmlConfigBean filenameXmlConfigBean = (SyrerixXmlConfigBean) pEvent.obj;
                int date = filenameXmlConfigBean.date;
                List<String> fileNameList = filenameXmlConfigBean.list;
                SyrerixLog.i(TAG, "收到文件名列表 日期：" + date);
                //初始化选择文件名视图
                initRecycleView(fileNameList, AVI_FILE_PAGE_SIZE);
                //首次加载时默认选中第一个文件
                if (!isInitialized) {
                    // Set as soon as the first list arrives, even an empty one, so later date and
                    // file replies take the user-driven paths.
                    isInitialized = true;
                    if (fileNameList.size() > 0) {
                        //获取文件名列表里面第一个文件名，通知设备获取文件的信息
                        String firstFileName = fileNameList.get(0);
                        // The first name in the list is played by default, and its info request
                        // leads to code 2003.
                        selectedFileName = firstFileName;
                        //请求AVI信息
                        SyrerixDeviceManager.instance().getDeviceSdcardAviFileInfo(params.devId, selectedFileName);
                    } else {
                        hideLoadDialog();
                        showShortToast(getResources().getString(R.string.playback_filename_list_empty));
                    }
                    //后续用户刷新
                } else {
                    // A user-picked date only refreshes the list; the file already playing keeps
                    // playing.
                    hideLoadDialog();
                    hideCalendarPopupWindow();
                }
                break;
            // Code 2003: file info. It opens the pipe and local copy, resets the byte counters,
            // starts the player and progress loop, and then asks the device to stream the file.
            case 2003:
                SyrerixSdcardAviInfoBean infoBean = (SyrerixSdcardAviInfoBean) pEvent.obj;
                int fileSize = infoBean.fileSize;
                String fileName = infoBean.fileName;
                SyrerixLog.i(TAG, "收到AVI文件信息:" + fileName + " 大小:" + fileSize);

                // The pipe and local file must be open before the stream is requested so the first
                // data chunks have somewhere to go.
                openLocalFifo();
                openLocalRecord(fileName);
                //重置文件存储偏移指针
                localFileOffset = 0;
                //保存文件总大小
                localFileTotalSize = fileSize;

                // The player is started before any data is requested.
                videoView.start();
                // Starts the once-per-second progress loop driven by ControlHandler.
                controlHandler.sendEmptyMessage(MSG_UPDATE_SEEK);

                //直接调用请求AVI文件流
                SyrerixDeviceManager.instance().startDeviceSdcardAviStream(params.devId, fileName);
                break;
            case 2004:
                SyrerixLog.i(TAG, "用户触发了开始AVI文件流");
                //隐藏菊花
                hideLoadDialog();
                break;
            // Code 2005: the stream stopped. Pipe and player are released, and info for
            // selectedFileName is requested, which leads back to code 2003 for the newly chosen
            // file.
            case 2005:
                SyrerixLog.i(TAG, "用户触发了停止AVI文件流");
                //隐藏菊花
                hideLoadDialog();
                //关闭流
                closeFifo();
                videoView.release(true);
                //重新获取所选文件的信息
                SyrerixDeviceManager.instance().getDeviceSdcardAviFileInfo(params.devId,
                        selectedFileName);
                break;
            // Code 2006: the device finished sending the file; only the reported name and size are
            // logged.
            case 2006:
                SyrerixSdcardAviInfoBean streamBean = (SyrerixSdcardAviInfoBean) pEvent.obj;
                SyrerixLog.i(TAG, "用户触发了停止AVI文件流");
                fileSize = streamBean.fileSize;
                SyrerixLog.w(TAG, "AVI文件流发送完毕:" + streamBean.fileName + " size:" + fileSize);
                break;
        }
    }


    /**
     * POSTING delivers the event on the thread that posted it, so data is written without
     * switching to the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onAviDataEvent(SyrerixAviDataEvent pEvent) {
        //添加原始立即存入文件流
        byte[] data = pEvent.data;
        // A chunk without a byte array is ignored and does not change the offset.
        if (data == null) {
            return;
        }
        feedOutputFileStreams(data);
        //记录偏移值
        int currentOffset = localFileOffset + data.length;
        localFileOffset = currentOffset;
        if (localFileTotalSize > currentOffset) {
            //还未接收完成
        }
    }


    /**
     * 错误事件
     */
    private final IMediaPlayer.OnErrorListener errorListener = (iMediaPlayer, what, extra) -> {
        SyrerixLog.d(TAG, "Error-->what=" + what + ",extra=" + extra);
        showAlertDialog("播放器出错", "确定", (dialog, which) -> {
            SyrerixLog.d(TAG, "");
        }, "取消", (dialog, which) -> {
            SyrerixLog.d(TAG, "");
        });
        return false;
    };

    /**
     * 视频信息事件《Info》
     */
    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            SyrerixLog.d(TAG, "Info-->what=" + what + ",extra=" + extra);
            //隐藏加载框
            if (IMediaPlayer.MEDIA_INFO_BUFFERING_START == what && extra == 0) {
                hideLoadDialog();
            }
            return true;
        }
    };

    /**
     * 准备就绪
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = iMediaPlayer -> {
        SyrerixLog.d(TAG, "Prepared-->");
        titleLabel.setText(selectedFileName);
        uiPlayerButtonStateChange(false);
    };

    /**
     * 播放结束
     */
    private final IMediaPlayer.OnCompletionListener completionListener = iMediaPlayer -> {
        SyrerixLog.d(TAG, "Completion-->");
        uiPlayerButtonStateChange(true);
    };

    private class ControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tick redraws the progress and schedules the next tick for the next whole
                // second of play time; at a position of 2350 ms the delay is 1000 - 350 = 650 ms.
                case MSG_UPDATE_SEEK:
                    //动态更新UI进度
                    int currPosition = updateProgress();
                    //计算下一次进度更新的时间
                    sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK),
                            1000 - currPosition % 1000);
                    break;
            }
        }
    }

    /**
     * 切换播放状态的按钮效果
     */
    private void uiPlayerButtonStateChange(boolean playing) {
        // true shows the play icon and the large centre button, as after pausing or completion;
        // false shows the pause icon and hides the centre button.
        if (playing) {
            //切换成播放按钮
            btnSmallPlay.setImageResource(R.drawable.play_selector);
            btnBigPlay.setVisibility(View.VISIBLE);
        } else {
            //切换成暂停按钮
            btnSmallPlay.setImageResource(R.drawable.pause_selector);
            btnBigPlay.setVisibility(View.GONE);
        }
    }


    private long lastTime = 0;
    private boolean isHide = false;
    /**
     * 点击（tv）的触屏操作
     */
    private View.OnTouchListener tvTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    WkLog.showLog("onTouch= ACTION_DOWN" + " " + event.getAction());
                    // Each ACTION_DOWN slides both bars out or back in over 200 ms, and isHide
                    // remembers which way the next touch goes.
                    if (!isHide) {
                        //需要隐藏 基础动画
                        WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, true);
                        WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, true);
                    } else {
                        WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, false);
                        WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, false);
                    }
                    isHide = !isHide;
                    break;
            }
            // Returning false leaves the touch unconsumed for other handlers on the view.
            return false;
        }
    };

    /**
     * 更新播放进度
     */
    private int updateProgress() {

        //获取当前播放时间位置
        int current = videoView.getCurrentPosition();
        //获取总时长
        int duration = videoView.getDuration();
        //更新进度条
        if (duration > 0) {
            // Multiplying before dividing keeps the integer result accurate; 30000 ms of 120000 ms
            // gives 100 * 30000 / 120000 = 25. A duration of 0 or less leaves the bar as it was.
            int pos = MAX_SEEK * current / duration;
            seekProgress.setProgress(pos);
        }
        //当前缓冲位置
        int percent = videoView.getBufferPercentage();
        //更新缓冲的进度条
        seekProgress.setSecondaryProgress(percent);

        //文字进度更新
        positionLabel.setText(SyrerixUtils.generateTime(current));
        // The labels are updated even when the duration is not yet known. The returned position
        // sets when the next tick runs.
        durationLabel.setText(SyrerixUtils.generateTime(duration));

        return current;
    }
}
