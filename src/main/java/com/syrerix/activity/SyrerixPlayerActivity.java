/*
 * Plays back video files from a device's SD card by chaining device events. Code 3 requests the
 * date list. Code 2001 delivers dates, from which a date is chosen and its file names requested.
 * Code 2002 builds the paged file list and, on first run, requests the first file's info. Code
 * 2003 opens a local FIFO, hands its read end to the video view and starts the stream.
 * onAviDataEvent then writes each AVI chunk into the FIFO's write end. Switching files stops the
 * stream, and the 2005 stop event fetches the new file's info, which repeats the 2003 step.
 */
package com.syrerix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.syrerix.media.player.IMediaPlayer;

/** 设备回放 */
public class SyrerixPlayerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created lazily and set back to null after a choice. A later call therefore builds a new
     * popup from the list passed at that time.
     */
    private PlayerOpionPopuWindow playerOpionPopuWindow;
    /**
     * Calendar popup built for each date-list reply after initialization. It is dismissed and
     * cleared by hideCalendarPopupWindow once the file list for the picked date arrives.
     */
    private DatePopupWindow popupWindow;
    private Context context;
    private static final String TAG = "Syrerix";
    /**
     * Name of the file being played or requested. List taps equal to it are ignored with a toast.
     * It becomes the title when the player is prepared, and the 2005 handler requests info for
     * whatever name it holds then.
     */
    private String selectedFileName;
    /**
     * Date in yyyyMMdd form. It is converted to yyyy-MM-dd for the label and the calendar popup,
     * and back again when a calendar day is picked.
     */
    private String selectedDate;
    private LinearLayout btnRetLive;
    private LinearLayout btnSelectCalendar;
    private TextView dateLabel;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    /**
     * Null until the first file name list arrives. The load-more callback returns early while it
     * is null.
     */
    private ListPageUtil listPageUtil;
    private ControlHandler controlHandler;
    /**
     * Absolute path of the local .avi copy, set by openLocalRecord even if opening the stream then
     * fails.
     */
    private String localFileName;
    /**
     * Optional local copy of the streamed bytes. While non-null, every chunk written to the FIFO
     * is also appended here.
     */
    private FileOutputStream fileOutputStream;
    /**
     * Read end of the FIFO, given to the video view as its data source. It is opened and closed
     * together with fifoOutputStream.
     */
    private FileInputStream fifoInputStream;
    /**
     * Write end of the same FIFO path. onAviDataEvent pushes the received AVI chunks through it to
     * the player.
     */
    private FileOutputStream fifoOutputStream;
    private String fifoFullPathName;
    /**
     * Byte size of the current file from the 2003 event. It is compared with localFileOffset as
     * chunks arrive.
     */
    private int localFileTotalSize;
    /**
     * Running count of bytes received for the current file. It is reset to 0 on each 2003 event
     * and in closeLocalRecord.
     */
    private int localFileOffset;
    private SyrerixVideoView videoView;
    private TableLayout hudView;

    private RelativeLayout rootView;
    private RelativeLayout layoutContainer;


    private RelativeLayout btnBack;
    private ImageView btnShare;
    private ImageView btnSetting;
    private TextView titleLabel;

    private ImageView btnBigPlay;

    private LinearLayout layoutBottom;

    private ImageView btnSmallPlay;
    private ImageView btnFullScreen;

    private SeekBar seekProgress;
    private TextView positionLabel;
    private TextView durationLabel;

    private LinearLayout layoutTop;

    /**
     * Chooses what the back button, the full-screen button and the speed button do.
     */
    private boolean isFullScreen;

    /**
     * False until the first file name list (2002) arrives. Before that, date and file replies
     * drive the automatic startup path. Afterwards they serve the calendar popup and user
     * selection.
     */
    private boolean isInitialized;

    private SyrerixRecordView vRecord;


    private LinearLayout buttons;

    private RelativeLayout btnShortCut;
    private ImageView imgSavePic;

    private RelativeLayout btnSpeaker;
    private ImageView imgVoice;

    private RelativeLayout btnIrLed;
    private ImageView imgIrLed;

    private RelativeLayout btnRecord;
    private ImageView imgVideo;

    private RelativeLayout btnMultiple;
    private ImageView imgMultiple;

    private RelativeLayout btnHd;
    private ImageView imgHd;

    private LinearLayout buttonsFullScreen;

    private RelativeLayout btnShortCutFullscreen;

    private RelativeLayout btnSpeakerFullscreen;

    private RelativeLayout btnRecordFullscreen;

    private RelativeLayout btnMultipleFullscreen;

    /**
     * Whether the top and bottom bars were last slid out. Each touch-down on the video flips it.
     */
    private boolean isHide;

    /**
     * Time of the last back tap, used by exitActivity's two-second double-tap window.
     */
    private long lastTime = 0;


    /**
     * Must match the code passed to requestPermissions, or onRequestPermissionsResult ignores the
     * result.
     */
    private static final int REQUEST_CODE_PERMISSION = 999;

    /**
     * Opens the playback screen for a result, so the caller gets the outcome under the given
     * request code.
     */
    public static void intentTo(Activity activity, int code) {
        SyrerixLog.d(TAG, "intentTo回放页面");
        Intent intent = new Intent(activity, SyrerixPlayerActivity.class);
        activity.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so any code run during base creation already sees that
        // the view is not in live mode.
        SyrerixVideoView.isLiving = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_player);

        context = this;
        EventBus.getDefault().register(this);

        initViews();
        initViewListener();
        // Posting with zero delay runs the resize after onCreate returns, once the layout has been
        // set up, rather than inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetPlayerViewSize();
            }
        }, 0);
        // Must exist before any 2003 event reaches startPlayer, which posts the first progress
        // message to it.
        controlHandler = new ControlHandler();

        loadData();
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "回放页面onDestroy");
        // The FIFO is closed and the player released before the playback session is unloaded and
        // events are unregistered. No late AVI chunk is then written to a released player.
        closeFifo();
        videoView.release(true);
        controlHandler.removeMessages(MSG_UPDATE_SEEK);
        SyrerixDeviceManager.instance().unloadPlayback(params.devId);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with another request code belongs to some other request and is dropped.
        if (REQUEST_CODE_PERMISSION != requestCode) {
            SyrerixLog.e(TAG, "权限请求码不匹配:" + requestCode);
            return;
        }
        // Grants and names are matched by index, so unequal lengths make the pairing unreliable
        // and the result is discarded.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }
        int passCount = 0;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                ++passCount;
                continue;
            }
            // A denial the system would explain again closes the screen. A denial with no
            // rationale, such as one marked "don't ask again", only shows a toast.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
                this.finish();
            } else {
                Resources res = getResources();
                showShortToast(res.getString(R.string.msg_permission));
            }
        }
        // Data is reloaded only when every entry was granted. An empty result, where 0 equals 0,
        // also reloads.
        if (grantResults.length == passCount) {
            loadData();
        }
    }

    @Override
    public void onClick(View view) {
        Resources res = getResources();
        int id = view.getId();
        if (id == R.id.btn_back) {
            // In full screen, back first leaves full screen. Otherwise a confirmation stops the SD
            // stream and closes with a result.
            if (!isFullScreen) {
                showAlertDialog(res.getString(R.string.dlg_return_live_title),
                        res.getString(R.string.playback_return_live),
                        (dialog, which) -> {
                            SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                            setCloseResult();
                        },
                        res.getString(R.string.dlg_cancel),
                        (dialog, which) -> {
                        });
            } else {
                exitFullScreen();
            }
        } else if (id == R.id.btn_share) {
            showShortToast(res.getString(R.string.playback_developing));
        } else if (id == R.id.btn_setting) {
            showShortToast(res.getString(R.string.playback_developing));
        } else if (id == R.id.btn_small_play || id == R.id.btn_big_play) {
            // The big and small play buttons share one toggle. The icon is updated before start
            // and after pause, so it matches the action just taken.
            if (videoView.isPlaying()) {
                videoView.pause();
                uiPlayerButtonStateChange(true);
            } else {
                uiPlayerButtonStateChange(false);
                videoView.start();
            }
        } else if (id == R.id.btn_full_screen) {

            if (!isFullScreen) {
                showShortToast(res.getString(R.string.common_enter_fullscreen));
                enterFullScreen();
            } else {
                showShortToast(res.getString(R.string.common_exit_fullscreen));
                exitFullScreen();
            }

        } else if (id == R.id.btn_short_cut) {
            takeScreenShot();
        } else if (id == R.id.btn_short_cut_fullscreen) {
            showShortToast("imgSavePic_fullScreen");
        } else if (id == R.id.btn_record) {
            // The record icon's selected state is the toggle. Here it only switches the toast and
            // the record animation.
            imgVideo.setSelected(!imgVideo.isSelected());
            if (imgVideo.isSelected()) {
                showShortToast(res.getString(R.string.common_record_start));
                vRecord.showRecordAnimation();
            } else {
                showShortToast(res.getString(R.string.common_record_stop));
                vRecord.hideRecordAnimation();
            }
        } else if (id == R.id.btn_record_fullscreen) {
            showShortToast("imgVideo_fullScreen");
        } else if (id == R.id.btn_speaker) {
            // Both the in-development toast and the mute toast are shown, and the mute state lives
            // only in the icon's selected flag.
            showShortToast(res.getString(R.string.playback_developing));
            imgVoice.setSelected(!imgVoice.isSelected());
            if (imgVoice.isSelected()) {
                showShortToast("静音");
            } else {
                showShortToast("关闭静音");
            }
        } else if (id == R.id.btn_speaker_fullscreen) {
            showShortToast("imgVoice_fullScreen");
        } else if (id == R.id.btn_multiple) {

            // Full screen uses an anchored popup list and normal mode uses an action sheet. Both
            // callbacks log the chosen speed.
            if (isFullScreen) {
                showOptionSettingWindow(Arrays.asList("正常", "8倍速", "4倍速", "2倍速"));
            } else {
                showActionSheetDialog(new String[]{"正常速度", "8倍速", "4倍速", "2倍速"}, context);
            }

        } else if (id == R.id.btn_multiple_fullscreen) {
            showShortToast("imgMultiple_fullScreen");
        } else if (id == R.id.btn_select_calendar) {
            // The date list reply arrives as a 2001 event. Because isInitialized is true by then,
            // it opens the calendar popup.
            showLoadDialog();
            SyrerixDeviceManager.instance().getDeviceSdcardAviDateList(params.devId);
        } else if (id == R.id.btn_ret_live) {
            showAlertDialog(res.getString(R.string.dlg_return_live_title),
                    res.getString(R.string.playback_return_live),
                    (dialog, which) -> {
                        SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                        setCloseResult();
                    },
                    res.getString(R.string.dlg_cancel),
                    (dialog, which) -> {
                    });
        }

    }

    @Override
    public void onBackPressed() {
        SyrerixLog.d(TAG, "回看页面侦测到回退键事件");
        Resources res = getResources();
        showAlertDialog(res.getString(R.string.dlg_return_live_title),
                res.getString(R.string.playback_return_live),
                (dialog, which) -> {
                    SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                    setCloseResult();
                },
                res.getString(R.string.dlg_cancel),
                (dialog, which) -> {
                });
    }
    /**
     * Only RECORD_AUDIO decides whether to ask, but all three permissions are requested together.
     * Returns false while a request is pending, and the answer comes back through
     * onRequestPermissionsResult.
     */
    private boolean checkSelfPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 如果没有获得权限，向用户申请权限
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION
                );
                return false;
            }
        }
        return true;
    }

    private void showOptionSettingWindow(List<String> list) {
        // When a popup already exists, the list passed in is ignored and the existing popup is
        // shown again.
        if (playerOpionPopuWindow == null) {
            playerOpionPopuWindow = new PlayerOpionPopuWindow(context, list, new PlayerOpionPopuWindow.OptionValueSelectedCallBack() {
                @Override
                public void onSelected(int selectedValue, String name) {
                    WkLog.showLog("选中 " + selectedValue + " " + name);
                    playerOpionPopuWindow.dismiss();
                    playerOpionPopuWindow = null;
                }
            });
        }
        // Anchored to the top end of the root view, 100 pixels down.
        playerOpionPopuWindow.showAtLocation(rootView, Gravity.TOP | Gravity.END, 0, 100);
    }

    /**
     * Full mode hides the normal button bar and bottom controls and shows the overlay buttons.
     * Normal mode does the reverse.
     */
    private void switchButtonsOfNormalAndFullMode(boolean isFullMode) {
        if (isFullMode) {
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
     * The dialog shown here is hidden when the later device events arrive.
     */
    private void loadData() {
        showLoadDialog();
        SyrerixDeviceManager.instance().loadPlayback(params);
    }

    /**
     * Views are looked up inside their parent containers, so each parent must be resolved before
     * its children.
     */
    private void initViews() {
        rootView = findViewById(R.id.root_view);

        layoutContainer = rootView.findViewById(R.id.layout_container);

        btnBigPlay = layoutContainer.findViewById(R.id.btn_big_play);

        vRecord = layoutContainer.findViewById(R.id.v_record);

        hudView = layoutContainer.findViewById(R.id.hud_view);
        videoView = layoutContainer.findViewById(R.id.video_view);

        layoutTop = layoutContainer.findViewById(R.id.layout_top);

        btnBack = layoutTop.findViewById(R.id.btn_back);
        btnSetting = layoutTop.findViewById(R.id.btn_setting);
        btnShare = layoutTop.findViewById(R.id.btn_share);

        titleLabel = layoutTop.findViewById(R.id.title_label);

        layoutBottom = layoutContainer.findViewById(R.id.layout_bottom);
        btnSmallPlay = layoutBottom.findViewById(R.id.btn_small_play);
        btnFullScreen = layoutBottom.findViewById(R.id.btn_full_screen);

        seekProgress = layoutBottom.findViewById(R.id.seekProgress);
        positionLabel = layoutBottom.findViewById(R.id.position);
        durationLabel = layoutBottom.findViewById(R.id.duration);


        buttonsFullScreen = layoutContainer.findViewById(R.id.buttons_fullscreen);

        btnShortCutFullscreen
                = buttonsFullScreen.findViewById(R.id.btn_short_cut_fullscreen);
        btnRecordFullscreen
                = buttonsFullScreen.findViewById(R.id.btn_record_fullscreen);

        btnSpeakerFullscreen
                = buttonsFullScreen.findViewById(R.id.btn_speaker_fullscreen);

        btnMultipleFullscreen
                = buttonsFullScreen.findViewById(R.id.btn_multiple_fullscreen);


        buttons = findViewById(R.id.buttons);

        btnShortCut = buttons.findViewById(R.id.btn_short_cut);
        imgSavePic = btnShortCut.findViewById(R.id.imgSavePic);

        btnSpeaker = buttons.findViewById(R.id.btn_speaker);
        imgVoice = btnSpeaker.findViewById(R.id.imgVoice);

        btnIrLed = buttons.findViewById(R.id.btn_ir_led);
        imgIrLed = btnIrLed.findViewById(R.id.imgIrLed);

        btnRecord = buttons.findViewById(R.id.btn_record);
        imgVideo = btnRecord.findViewById(R.id.imgVideo);

        btnMultiple = buttons.findViewById(R.id.btn_multiple);
        imgMultiple = btnMultiple.findViewById(R.id.imgMultiple);

        btnHd = buttons.findViewById(R.id.btn_hd);
        imgHd = btnHd.findViewById(R.id.imgHd);

        btnSelectCalendar = findViewById(R.id.btn_select_calendar);
        btnRetLive = findViewById(R.id.btn_ret_live);
        dateLabel = findViewById(R.id.date_label);
        recyclerView = findViewById(R.id.file_name_list);
        // 使用此设置可以提高性能 如果知道更改内容不会改变RecyclerView布局大小
        recyclerView.setHasFixedSize(true);
        // 使用线性布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        MarginDecoration decoration = new MarginDecoration(context);
        recyclerView.addItemDecoration(decoration);
        // Each scroll to the end shows the loader, waits 500 ms, then appends the next page or
        // marks that no more data is left.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // 模拟加载更多数据耗时操作
                showLoadDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadDialog();
                        // No list has been received yet, so there is nothing to page.
                        if (listPageUtil == null) {
                            return;
                        }
                        if (!listPageUtil.hasNext()) {
                            adapter.setHasMoreData(false);
                            return;
                        }
                        // 获取更多数据
                        List<String> nextDatas = listPageUtil.nextPage();
                        // 加载更多时底部出现布局
                        adapter.setHasMoreData(true);
                        // 更新下一页数据
                        adapter.updateData(nextDatas);
                    }
                }, 500);
            }
        });

        // These controls are hidden on playback. btnIrLed and btnHd get no click listener.
        btnSetting.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnIrLed.setVisibility(View.GONE);
        btnHd.setVisibility(View.GONE);

        // The hud table is attached to the video view.
        videoView.setHudView(hudView);
        // The touch listener toggles the overlay bars.
        videoView.setOnTouchListener(tvTouchListener);

        videoView.setOnErrorListener(errorListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);

        // Switches the video view's aspect ratio mode once at setup.
        videoView.toggleAspectRatio();
        // With a maximum of 100, the seek bar works in percent, which also lets the buffer
        // percentage be used directly as secondary progress.
        seekProgress.setMax(MAX_SEEK);
    }

    /**
     * Replaces the pager and adapter on each new list. Only the first page, up to pageSize names,
     * is shown at first, and later pages are appended by the load-more listener.
     */
    private void initRecycleView(List<String> list, int pageSize) {

        // 获取第一页的数据
        listPageUtil = new ListPageUtil(list, pageSize);
        List<String> listData = listPageUtil.nextPage();
        adapter = new VideoAdapter(listData, new SelectCallBack() {
            @Override
            public void setSelectedCallBack(int index, String selectValue) {

                // Tapping the file already selected just shows a toast, so playback is not
                // restarted.
                if (selectValue.equals(selectedFileName)) {
                    Resources res = getResources();
                    showShortToast(res.getString(R.string.playback_current_file));
                } else {
                    selectedFileName = selectValue;
                    showLoadDialog();
                    // Only the stream is stopped here. The 2005 stop event then closes the FIFO
                    // and requests info for the new selectedFileName, which restarts playback
                    // through 2003.
                    SyrerixDeviceManager.instance().stopDeviceSdcardAviFileStream(params.devId);
                }

            }
        });
        recyclerView.setAdapter(adapter);
    }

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


        btnShortCutFullscreen.setOnClickListener(this);
        btnRecordFullscreen.setOnClickListener(this);
        btnSpeakerFullscreen.setOnClickListener(this);
        btnMultipleFullscreen.setOnClickListener(this);


        btnSelectCalendar.setOnClickListener(this);
        btnRetLive.setOnClickListener(this);
    }

    private void showCalendarPopupWindow(List<String> calendarDateList) {
        // An empty result from the conversion means there is no usable current date, so no popup
        // is shown.
        String afterDate = SyrerixUtils.formatDate(selectedDate, "yyyyMMdd", "yyyy-MM-dd");
        if (TextUtils.isEmpty(afterDate)) {
            SyrerixLog.e(TAG, "当前日期字符串为空");
            return;
        }
        popupWindow = new DatePopupWindow(context, afterDate, calendarDateList);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Setting a background drawable together with outside-touchable lets a tap outside dismiss
        // the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // The clicked date is looked up in its own week list. A match counts as a valid day. The
        // date is then stored back in yyyyMMdd form and its file names are requested, and the
        // reply (2002) closes the popup.
        popupWindow.setOnItemClick(dateStr -> {
            List<DateEntity> weekDateList = DataUtils.getWeek(dateStr);
            for (int i = 0; i < weekDateList.size(); i++) {
                if (dateStr.equals(weekDateList.get(i).date)) {
                    String weekDayDate = weekDateList.get(i).date;
                    // 点击的是有效日期
                    dateLabel.setText(dateStr);
                    showLoadDialog();
                    selectedDate = SyrerixUtils.formatDate(weekDayDate, "yyyy-MM-dd", "yyyyMMdd");
                    SyrerixDeviceManager.instance().getDeviceSdcardAviFileNameList(params.devId, selectedDate);
                    break;
                }
            }
        });
    }

    private void hideCalendarPopupWindow() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * willPause true shows the play icon and the big play overlay. False shows the pause icon and
     * hides the overlay.
     */
    private void uiPlayerButtonStateChange(boolean willPause) {
        if (willPause) {
            // 切换为暂停按钮状态
            btnSmallPlay.setImageResource(R.drawable.play_selector);
            btnBigPlay.setVisibility(View.VISIBLE);
        } else {
            // 切换为播放按钮状态
            btnSmallPlay.setImageResource(R.drawable.pause_selector);
            btnBigPlay.setVisibility(View.GONE);
        }
    }

    private void takeScreenShot() {
        // The file name comes from the current time to the second, with a .jpg suffix.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        Bitmap bitmap = videoView.getShortcut();
        try {
            // Saved under the app's external files directory.
            String fullPathName = context.getExternalFilesDir(null).getAbsolutePath()
                    + "/" + dateFormat.format(date) + ".jpg";
            File jpegFile = new File(fullPathName);
            if (!jpegFile.exists()) {
                jpegFile.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(jpegFile);
            try {
                // JPEG at quality 100. The success toast appears only when compress reports
                // success, and the finally block closes the stream in all cases.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    outputStream.flush();
                    outputStream.close();
                    showShortToast("截图成功 路径:" + fullPathName);
                }
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            showShortToast("截图失败:" + e.getLocalizedMessage());
        }
    }

    private void exitFullScreen() {
        isFullScreen = false;
        // Restoring the 4:3 size from resetPlayerViewSize undoes the MATCH_PARENT params set on
        // entry.
        resetPlayerViewSize();
        setNotFullScreenConfig();
    }

    private void enterFullScreen() {
        // Re-entering is ignored, so repeated taps do not reapply the layout.
        if (isFullScreen) {
            return;
        }
        isFullScreen = true;

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutContainer.setLayoutParams(params2);

        setFullScreenConfig();
    }

    /**
     * Screen width cached on the first resize. INVALID_VALUE marks it as not yet measured.
     */
    private int tempScreenWidth = INVALID_VALUE;

    private void showActionSheetDialog(final String[] items, Context context) {
        if (items == null) return;
        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // Sheet positions are treated as 1-based, so which 1 maps to items[0].
                WkLog.showLog("选中：which=" + which + "  " + items[which - 1]);
            }
        };
        ActionSheetDialog dialog = new ActionSheetDialog(context);
        dialog.builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        for (int i = 0; i < items.length; i++) {
            dialog.addSheetItem(items[i], ActionSheetDialog.SheetItemColor.Blue,
                    listener);
        }
        dialog.show();
    }

    private View.OnTouchListener tvTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    WkLog.showLog("onTouch= ACTION_DOWN " + action);
                    // The two bars slide together over 200 ms. The third argument follows isHide
                    // before it is flipped.
                    if (!isHide) {
                        WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, true);
                        WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, true);
                    } else {
                        WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, false);
                        WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, false);
                    }
                    isHide = !isHide;
                    break;

                default:
            }
            // Returning false leaves the touch unconsumed for the video view.
            return false;
        }

    };

    private final IMediaPlayer.OnErrorListener errorListener = (player, what, extra) -> {
        SyrerixLog.d(TAG, "Error-->what=" + what + ",extra=" + extra);
        // The error is shown in a dialog whose buttons only log.
        showAlertDialog("播放器出错", "确定", (dialog, which) -> SyrerixLog.d(TAG, ""),
                "取消", (dialog, which) -> SyrerixLog.d(TAG, ""));
        // Returning false reports the error as not handled by this listener.
        return false;
    };

    private final IMediaPlayer.OnInfoListener infoListener = (player, what, extra) -> {
        SyrerixLog.d(TAG, "Info-->what=" + what + ",extra=" + extra);
        // Only this what/extra pair hides the loading dialog. Every info event is logged, and true
        // is always returned.
        if (701 == what && extra == 0) {
            hideLoadDialog();
        }
        return true;
    };

    private final IMediaPlayer.OnPreparedListener preparedListener = player -> {
        SyrerixLog.d(TAG, "Prepared-->");
        // Once prepared, the title shows the selected file and the controls switch to the playing
        // state.
        titleLabel.setText(selectedFileName);
        uiPlayerButtonStateChange(false);
    };

    private final IMediaPlayer.OnCompletionListener completionListener = player -> {
        SyrerixLog.d(TAG, "Completion-->");
        // At the end of the file, the controls return to the paused state so the play button can
        // restart it.
        uiPlayerButtonStateChange(true);
    };


    /**
     * Double-tap exit. A tap at t records the time and shows a toast. A second tap at t+1500 ms
     * finishes, while one at t+2500 ms shows the toast again and restarts the window.
     */
    private void exitActivity() {
        if ((System.currentTimeMillis() - lastTime) < 2000) {
            this.finish();
        } else {
            lastTime = System.currentTimeMillis();

            Resources res = getResources();
            showShortToast(res.getString(R.string.playback_tap_again_exit));
        }
    }

    /**
     * Number of file names per page in the list.
     */
    private final static int AVI_FILE_PAGE_SIZE = 30;
    private static final int INVALID_VALUE = -1;
    private static final int MAX_SEEK = 100;

    /**
     * Message id for the once-per-second progress refresh. handleMessage ignores any other id.
     */
    private static final int MSG_UPDATE_SEEK = 10086;

    /**
     * The FIFO must be open before its read end is given to the video view. The progress loop
     * starts right after start.
     */
    private void startPlayer() {
        openLocalFifo();

        // 尝试启动播放器
        videoView.setVideoFd(fifoInputStream);
        videoView.start();
        controlHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
    }

    private void stopPlayer() {
        // Progress messages are removed first, so the handler does not query the view after it is
        // released.
        controlHandler.removeMessages(MSG_UPDATE_SEEK);
        videoView.stopPlayback();
        videoView.release(true);
        videoView.stopBackgroundPlay();
        closeFifo();
    }

    private void resetPlayerViewSize() {
        if (tempScreenWidth == INVALID_VALUE) {
            tempScreenWidth = MyDeviceInforHelper.getWidth(this);
        }
        int scWidth = tempScreenWidth;
        // Height is three quarters of the width, a 4:3 box, so a 1080-pixel width gives 810.
        int scHeight = (int) (tempScreenWidth * 0.75);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scWidth, scHeight);
        layoutContainer.setLayoutParams(params);
    }

    /**
     * Both targets share one try block. An IOException from the FIFO write therefore skips the
     * file write for that chunk.
     */
    private void feedOutputFileStreams(byte[] data) {
        try {
            if (null != fifoOutputStream) {
                fifoOutputStream.write(data);
            }
            if (null != fileOutputStream) {
                fileOutputStream.write(data);
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入文件流失败:" + e.getLocalizedMessage());
        }
    }


    private void openLocalFifo() {
        // Any previous FIFO is closed first, so only one pair of streams exists.
        closeFifo();

        // Fixed path inside the app data directory. A leftover file there is deleted before the
        // native side creates the FIFO.
        fifoFullPathName = context.getApplicationInfo().dataDir + File.separator + "fifo_avi";
        File file = new File(fifoFullPathName);
        if (file.exists()) {
            file.delete();
        }
        // 创建FIFO设备文件
        if (!SyrerixJni.instance().openAviFifo(fifoFullPathName)) {
            SyrerixLog.e(TAG, "创建AVI_FIFO失败");
            return;
        }
        file = new File(fifoFullPathName);
        try {
            // Both ends are opened on the same path. The input goes to the player and the output
            // receives the streamed data.
            fifoInputStream = new FileInputStream(file);
            fifoOutputStream = new FileOutputStream(file);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "打开流失败" + e.getLocalizedMessage());
        }
    }

    private void closeFifo() {
        // Nothing is closed unless both ends are set.
        if (null == fifoInputStream || null == fifoOutputStream) {
            return;
        }
        try {
            fifoInputStream.close();
            fifoOutputStream.close();
        } catch (IOException e) {
            SyrerixLog.w(TAG, "关闭fifo流失败:" + e.getLocalizedMessage());
        } finally {
            fifoInputStream = null;
            fifoOutputStream = null;
            // The streams are cleared and the native FIFO is closed in finally, so this happens
            // even when a close throws.
            SyrerixJni.instance().closeAviFifo();
        }
    }

    /**
     * Any open recording is closed first, which also resets the byte counters. The new file is
     * named recordFileName with .avi under the external files directory.
     */
    private void openLocalRecord(String recordFileName) {
        if (null != fileOutputStream) {
            closeLocalRecord();
        }
        File file = new File(context.getExternalFilesDir(null), recordFileName + ".avi");
        try {
            localFileName = file.getAbsolutePath();
            fileOutputStream = new FileOutputStream(file);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "打开本地文件流失败:" + e.getLocalizedMessage());
        }
    }

    private void closeLocalRecord() {
        if (null == fileOutputStream) {
            return;
        }
        SyrerixLog.i(TAG, "释放本地文件存储输出流对象");
        try {
            // Flushed before closing so buffered chunks reach the file. Counters and the stream
            // are cleared even when closing fails.
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            SyrerixLog.w(TAG, "释放本地AVI文件缓存输出流对象失败:" + e.getLocalizedMessage());
        } finally {
            fileOutputStream = null;
            localFileOffset = 0;
            localFileTotalSize = 0;
        }
    }

    /**
     * Checks that characters 0–7, 8–9 and 10–11 parse as integers. A name shorter than 12
     * characters or containing non-digits there returns false.
     */
    private boolean checkFileName(String fileName) {
        try {
            String dateString = fileName.substring(0, 8);
            String hourString = fileName.substring(8, 10);
            String minuteString = fileName.substring(10, 12);
            int d = Integer.parseInt(dateString);
            int h = Integer.parseInt(hourString);
            int m = Integer.parseInt(minuteString);
            SyrerixLog.d(TAG, String.format(Locale.getDefault(), "d:%d h:%d m:%d", d, h, m));
            return true;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            SyrerixLog.e(TAG, "文件名不合法:" + fileName);
            return false;
        }
    }

    /**
     * Uses the same directory and .avi naming as openLocalRecord.
     */
    private boolean isFileExist(String recordFileName) {
        File file = new File(context.getExternalFilesDir(null), recordFileName + ".avi");
        return file.exists();
    }

    /**
     * True only if the local copy exists and its length equals fileSize exactly.
     */
    private boolean checkFileSize(String recordFileName, int fileSize) {
        File file = new File(context.getExternalFilesDir(null), recordFileName + ".avi");
        return file.exists() && (fileSize == file.length());
    }

    /**
     * Progress loop on the main thread. Each message refreshes the UI and schedules the next one.
     */
    private class ControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_UPDATE_SEEK) {
                return;
            }
            int pos = updateProgress();
            // The next tick is aligned to the next whole second of playback. At position 2350 ms
            // the delay is 1000 − 350 = 650 ms.
            sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK), 1000 - pos % 1000);
        }
    }

    private int updateProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (duration > 0) {
            // Percent of duration. Position 30000 with duration 120000 gives 25. A duration of 0
            // or less leaves the bar unchanged.
            int pos = position * MAX_SEEK / duration;
            seekProgress.setProgress(pos);
        }
        int percent = videoView.getBufferPercentage();
        seekProgress.setSecondaryProgress(percent);
        // 设置文本内容
        positionLabel.setText(SyrerixUtils.generateTime(position));
        // Both labels are refreshed on every tick, whatever the duration.
        durationLabel.setText(SyrerixUtils.generateTime(duration));
        return position;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(final SyrerixServerEvent event) {
        // 103 and 203 show the request-timeout text. -1 shows obj as the message. 200 shows obj
        // with an "SD:" prefix. Other codes are ignored.
        switch (event.code) {
            case 103: {
                SyrerixLog.d(TAG, "请求超时");
                showShortToast(context.getString(R.string.common_request_timeout));
                break;
            }
            case 203: {
                SyrerixLog.d(TAG, "SD请求超时");
                showShortToast(context.getString(R.string.common_request_timeout));
                break;
            }
            case -1: {
                showShortToast((String) event.obj);
                break;
            }
            case 200: {
                showShortToast("SD:" + event.obj);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(final SyrerixDeviceEvent event) {
        // The loading dialog is hidden for every device event before the code is examined.
        hideLoadDialog();
        switch (event.code) {
            case 2001: {
                List<String> dateList = (List<String>) event.obj;
                // After startup, a date list opens the calendar, and an empty or null list only
                // shows a toast.
                if (isInitialized) {
                    hideLoadDialog();
                    if (null == dateList || dateList.size() == 0) {
                        Resources res = getResources();
                        showShortToast(res.getString(R.string.playback_date_list_empty));
                        return;
                    }
                    showCalendarPopupWindow(dateList);
                } else {
                    // At startup, the last date in the list is chosen, so for three dates index 2
                    // is used. Its file names are requested next.
                    int size = dateList.size();
                    if (size > 0) {
                        selectedDate = dateList.get(size - 1);
                        String afterDateFormatStr = SyrerixUtils.formatDate(selectedDate, "yyyyMMdd", "yyyy-MM-dd");
                        dateLabel.setText(afterDateFormatStr);
                        // 初始化文件名列表
                        SyrerixDeviceManager.instance().getDeviceSdcardAviFileNameList(params.devId, selectedDate);
                    } else {
                        hideLoadDialog();
                        Resources res = getResources();
                        showShortToast(res.getString(R.string.playback_date_list_empty));
                    }
                }
                break;
            }
            case 2002: {
                SyrerixXmlConfigBean bean = (SyrerixXmlConfigBean) event.obj;
                int date = bean.date;
                List<String> list = bean.list;
                SyrerixLog.i(TAG, "收到文件名列表" + " 日期：" + date);
                // The file list is rebuilt for every reply, both at startup and after a calendar
                // pick.
                initRecycleView(list, AVI_FILE_PAGE_SIZE);

                // Later replies close the calendar. The first reply sets isInitialized and plays
                // the first name, or shows a toast if the list is empty.
                if (isInitialized) {
                    hideLoadDialog();
                    hideCalendarPopupWindow();
                } else {
                    isInitialized = true;
                    if (list.size() > 0) {
                        selectedFileName = list.get(0);
                        SyrerixDeviceManager.instance().getDeviceSdcardAviFileInfo(params.devId, selectedFileName);
                    } else {
                        hideLoadDialog();
                        Resources res = getResources();
                        showShortToast(res.getString(R.string.playback_filename_list_empty));
                    }
                }
                break;
            }
            case 2003: {
                SyrerixSdcardAviInfoBean bean = (SyrerixSdcardAviInfoBean) event.obj;
                int fileSize = bean.fileSize;
                String fileName = bean.fileName;
                SyrerixLog.i(TAG, "收到AVI文件信息:" + fileName + " 大小:" + fileSize);
                // The byte counters are reset for the new file. The FIFO and player are started
                // before the stream is requested, so the first chunks have somewhere to go.
                localFileOffset = 0;
                localFileTotalSize = fileSize;
                startPlayer();
                SyrerixDeviceManager.instance().startDeviceSdcardAviStream(params.devId, fileName);
                break;
            }
            case 2004: {
                SyrerixLog.i(TAG, "用户触发了开始AVI文件流");
                hideLoadDialog();
                break;
            }
            case 2005: {
                SyrerixLog.i(TAG, "用户触发了停止AVI文件流");
                hideLoadDialog();
                // After a stop, the FIFO is closed and the player released. Info for
                // selectedFileName is then requested, which leads back to 2003 and restarts
                // playback with that file.
                closeFifo();
                videoView.release(true);
                SyrerixDeviceManager.instance().getDeviceSdcardAviFileInfo(params.devId, selectedFileName);
                break;
            }
            case 2006: {
                // Only logs the name and size of the file whose stream has finished sending.
                SyrerixSdcardAviInfoBean bean = (SyrerixSdcardAviInfoBean) event.obj;
                SyrerixLog.i(TAG, "用户触发了停止AVI文件流");
                int fileSize = bean.fileSize;
                SyrerixLog.w(TAG, "AVI文件流发送完毕:" + bean.fileName + " size:" + fileSize);
                break;
            }
            case 3: {
                SyrerixLog.i(TAG, "回放页面——设备实时流停止");
                // Starts the startup chain by requesting the date list, which arrives as a 2001
                // event.
                SyrerixDeviceManager.instance().getDeviceSdcardAviDateList(params.devId);
                break;
            }
        }
    }



    /**
     * POSTING mode runs this on the thread that posted the event, so chunks are written there
     * rather than on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onAviDataEvent(SyrerixAviDataEvent avData) {
        if (null != avData.data) {
            byte[] data = avData.data;
            feedOutputFileStreams(data);
            // The offset counts the bytes received and is compared with the total size from the
            // 2003 event.
            localFileOffset += data.length;
            if (localFileTotalSize <= localFileOffset) {
            }
        }
    }
}
