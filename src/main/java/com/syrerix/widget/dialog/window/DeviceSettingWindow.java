/*
 * Shows device settings in a popup made of four equal-width pages inside a horizontal scroll view:
 * a home summary, device details, a shared single-choice list, and motion detection. The scroll
 * view ignores finger drags, so pages change only when the click listener scrolls to a whole
 * multiple of the page width. The host pushes values in through the setters, each of which stores
 * the value and refreshes its views at once. It also registers selection callbacks, which the list
 * page hands to a fresh adapter each time it opens. Showing dims the host activity and refreshes
 * the summaries, and dismissing restores full opacity.
 */
package com.syrerix.widget.dialog.window;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;
import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.bean.MarginDecoration;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;
import com.syrerix.widget.aviplayer.tool.MyDeviceInforHelper;
import com.syrerix.widget.dialog.adapter.PopuwindowItemAdapter;
import com.syrerix.widget.dialog.bean.BgDrawable;
import com.syrerix.widget.dialog.callback.IWindowCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 设备设置
 */

public class DeviceSettingWindow extends MyBasePopuwindow {

    private static final String TAG = "Syrerix";
    private IWindowCallback iWindowCallback;
    private int viewWidth;
    private final Context context;
    /**
     * Applied to the host window while the popup is shown, and replaced by 1 on dismiss.
     */
    private float alpha = 0.4f;//透明度
    /**
     * Dip margins subtracted from the screen size; for example, at density 3 a 1080-pixel-wide
     * screen gives a popup 1080 - 240 = 840 pixels wide.
     */
    private int paddingWidth = 80;
    private int paddingHeight = 180;
    //显示控件
    private HorizontalScrollView scrollView;//页面滚动
    private EditText etDeviceName;//设备名称，可修改
    private View settingHomePage;
    private View deviceInfoPage;
    private View recordPage;
    private View moveDetectPage;
    private SwitchButton switchActionDetect;
    private TextView tvRecordMode;//2种：全天录制、有人经过录制
    private TextView tvActionDetect;//2种：已开启 已关闭
    private TextView tvActionDetectGrade;//3种：一分钟 三分钟 五分钟
    private TextView tvDeviceType;
    private TextView tvDeviceTimezone;
    private TextView tvDeviceSerialNo;//设备序列号，不可修改
    private TextView tvDeviceFirmwareVersion;//固件版本，不可修改
    private TextView tvDeviceInfoTitle;
    private TextView tvDeviceFirmwareUpdate;//固件版本更新逻辑
    private RecyclerView recyclerView;
    private TextView pageName;
    /**
     * Records which list the shared list page holds, so its back button knows whether to return to
     * the home page or to the motion-detection page; -1 until either list is opened.
     */
    private int currentPageIndex = -1;// 当前显示那个页面（用于record 的popuwindow list）
    private final int PAGE_INDEX_VIDEO_RECORD = 1;
    /**
     * Both constants are values of currentPageIndex, not scroll pages: the list itself sits at
     * offset 2 * viewWidth for both.
     */
    private final int PAGE_INDEX_ACTION_DETECT_FREQ = 2;
    //data
    private String deviceType;//设备类型
    private String deviceCode;//设备序列号
    private String deviceVersion;//设备版本号
    private String deviceName;//设备名称
    private boolean isUpdate;//是否有固件更新
    private int recordMode;//录像模式：0-全天录制 其他-有人经过录制
    private int actionDetectStatus;//移动侦测状态：0-关闭 其他-开启
    private int actionDetectFreq;//警报频率:0-1分钟 1-3分钟 2-5分钟
    //select-callback
    private SelectCallBack selectActionDetectFreqCb;
    private SelectCallBack selectRecordModeCb;

    /**
     * The context must be an Activity, since it is cast for the screen size and for dimming; any
     * other Context throws ClassCastException here.
     */
    public DeviceSettingWindow(final Context context, IWindowCallback iWindowCallback) {
        super(context);
        this.context = context;
        this.iWindowCallback = iWindowCallback;
        setFocusable(true);
        setTouchable(true);
        // Color 0 is fully transparent, so only the pages' own rounded backgrounds show.
        setBackgroundDrawable(new ColorDrawable(0));
        setThisOutTouchCancel(true);
        int w = MyDeviceInforHelper.getWidth((Activity) context);
        int h = MyDeviceInforHelper.getHeight((Activity) context);
        setWidth(w - dp2px(context, paddingWidth));
        // Height shrinks by 180 dp in the same way, for example 540 pixels at density 3.
        setHeight(h - dp2px(context, paddingHeight));
        // Read back after setWidth, so it equals the page width used in initView; scrolling to k
        // times this value shows page k, counting from 0.
        viewWidth = getWidth();
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming applied in showAtLocation by restoring full opacity.
                setWindowFilter(1, (Activity) context);
            }
        });
        View myView = initView(context);
        setContentView(myView);
    }


    private View initView(final Context context) {
        View myView = LayoutInflater.from(context).inflate(R.layout.layout_dlg_device_setting, null);
        /*************************滑动*****************************************/
        scrollView = (HorizontalScrollView) myView.findViewById(R.id.playerSettingScrollView);
        // Consuming every touch stops the user from dragging between pages, while scrollTo calls
        // still move the view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                return true;
            }
        });
        settingHomePage = myView.findViewById(R.id.windowPage1);
        deviceInfoPage = myView.findViewById(R.id.windowPage2);
        tvDeviceType = deviceInfoPage.findViewById(R.id.custom_device_model);
        tvDeviceSerialNo = deviceInfoPage.findViewById(R.id.custom_device_serial);
        tvDeviceFirmwareVersion = deviceInfoPage.findViewById(R.id.custom_device_firmware_version);
        tvDeviceFirmwareUpdate = deviceInfoPage.findViewById(R.id.custom_device_firmware_update);
        recordPage = myView.findViewById(R.id.windowPage3);
        moveDetectPage = myView.findViewById(R.id.windowPage4);
        // One drawable is shared by all four pages; the pressed and normal colors are both white,
        // so a press shows no change.
        BgDrawable bgDrawable = new BgDrawable(60, Color.parseColor("#ffffff"),Color.parseColor("#ffffff"));
        settingHomePage.setBackground(bgDrawable);
        deviceInfoPage.setBackground(bgDrawable);
        recordPage.setBackground(bgDrawable);
        moveDetectPage.setBackground(bgDrawable);
        // Each page takes the popup's full width, so exactly one page fills the view at a time.
        int fullWidth = MyDeviceInforHelper.getWidth((Activity) context) - dp2px(context, paddingWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        settingHomePage.setLayoutParams(params);
        deviceInfoPage.setLayoutParams(params);
        recordPage.setLayoutParams(params);
        moveDetectPage.setLayoutParams(params);

        //跳转到不同页面
        tvDeviceInfoTitle = (TextView) myView.findViewById(R.id.page1_go_page2);
        tvDeviceInfoTitle.setOnClickListener(onClickListener);

        tvRecordMode = (TextView) myView.findViewById(R.id.goRecordSetting);
        tvRecordMode.setOnClickListener(onClickListener);

        tvActionDetect = (TextView) myView.findViewById(R.id.goActionDetect);
        tvActionDetect.setOnClickListener(onClickListener);

        tvActionDetectGrade = (TextView) myView.findViewById(R.id.goAlarmRateSet);
        tvActionDetectGrade.setOnClickListener(onClickListener);
        //返回
        myView.findViewById(R.id.page2Goback).setOnClickListener(onClickListener);
        myView.findViewById(R.id.page3Goback).setOnClickListener(onClickListener);
        myView.findViewById(R.id.page4Goback).setOnClickListener(onClickListener);
        //录像和警报列表
        recyclerView = (RecyclerView) myView.findViewById(R.id.recyclerviewOfPage3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new MarginDecoration(context));
        pageName = (TextView) myView.findViewById(R.id.pageName);//list的页标题
        //确定按钮
        myView.findViewById(R.id.setok_page1).setOnClickListener(onClickListener);
        myView.findViewById(R.id.setok_page2).setOnClickListener(onClickListener);
        myView.findViewById(R.id.setok_page3).setOnClickListener(onClickListener);
        myView.findViewById(R.id.setok_page4).setOnClickListener(onClickListener);
        //时区
        tvDeviceTimezone = (TextView) myView.findViewById(R.id.device_timezone);
        //修改设备名称
        etDeviceName = (EditText) myView.findViewById(R.id.custom_device_name);
        etDeviceName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter sends a down and an up event; the down is consumed with no action, so
                    // the name is handled once, on release.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    String editName = etDeviceName.getText().toString().trim();
                    // The emptiness check runs after trim, so text made only of spaces is not
                    // saved.
                    if (TextUtils.isEmpty(editName)) {
                        return true;
                    }
                    closeInputMethod(etDeviceName);
                    String newName = editName;
                    // Only shows a toast with the new name; deviceName and the titles stay as they
                    // were.
                    changeDeviceName(newName);
                    return true;
                } else {
                    return false;
                }
            }
        });
        etDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeInputMethod hides the cursor again after a save, so a tap shows it for the
                // next edit.
                etDeviceName.setCursorVisible(true);
            }
        });
        //移动侦测开关
        switchActionDetect = myView.findViewById(R.id.switch_action_detect);
        return myView;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every page's confirm button only closes the window, which also runs the dismiss
            // listener that restores the host's opacity.
            if (id == R.id.setok_page1 || id == R.id.setok_page2 || id==R.id.setok_page3 || id==R.id.setok_page4) {
                dismssTheWindow();
            } else if (id == R.id.page2Goback || id == R.id.page4Goback) {
                scrollView.scrollTo(0 * viewWidth, 0);
            } else if (id == R.id.page3Goback) {
                // The list page serves two lists, so back depends on which one it holds: the
                // record list returns to offset 0, and the frequency list returns to the
                // motion-detection page at offset 3 * viewWidth.
                if (currentPageIndex == PAGE_INDEX_VIDEO_RECORD) {
                    scrollView.scrollTo(0 * viewWidth, 0);
                } else if (currentPageIndex == PAGE_INDEX_ACTION_DETECT_FREQ) {
                    scrollView.scrollTo(3 * viewWidth, 0);
                }
            } else if (id == R.id.page1_go_page2) {//跳转到page2
                scrollView.scrollTo(1 * viewWidth, 0);
            } else if (id == R.id.goRecordSetting) {//跳转到page3
                currentPageIndex = PAGE_INDEX_VIDEO_RECORD;
                scrollView.scrollTo(2 * viewWidth, 0);
                pageName.setText("录像设置");
                List<String> datas = Arrays.asList("全天录制", "有人经过时录制");
                // A new adapter is built each time the list opens, so it captures the callback set
                // at that moment; a callback registered later takes effect at the next opening.
                PopuwindowItemAdapter popuwindowItemAdapter = new PopuwindowItemAdapter(datas, selectRecordModeCb);
                // recordMode 0 checks the first row. Any other value checks the second row, as the
                // summary shows the second mode.
                popuwindowItemAdapter.updateIndex(recordMode == 0 ? 0 : 1);
                recyclerView.setAdapter(popuwindowItemAdapter);
            } else if (id == R.id.goActionDetect) {//跳转到page4
                scrollView.scrollTo(3 * viewWidth, 0);
            } else if (id == R.id.goAlarmRateSet) {//跳转到page3
                currentPageIndex = PAGE_INDEX_ACTION_DETECT_FREQ;
                scrollView.scrollTo(2 * viewWidth, 0);
                pageName.setText("警报频率");
                List<String> datas = Arrays.asList("一分钟", "三分钟", "五分钟");
                PopuwindowItemAdapter popuwindowItemAdapter = new PopuwindowItemAdapter(datas, selectActionDetectFreqCb);
                // actionDetectFreq is used directly as the row index: 0, 1 and 2 match the three
                // rows in order, and any other value checks no row.
                popuwindowItemAdapter.updateIndex(actionDetectFreq);
                recyclerView.setAdapter(popuwindowItemAdapter);
            }
        }
    };

    //关闭软键盘
    private void closeInputMethod(EditText theEditText) {
        if (theEditText == null) {
            return;
        }
        theEditText.setCursorVisible(false);
        // hideSoftInputFromWindow needs the field's window token; isActive reports whether any
        // view is currently served by the input method.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(theEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void changeDeviceName(String newName) {
        Toast.makeText(context,"保存名字为："+newName,Toast.LENGTH_SHORT).show();
    }

    /**
     * Works like the list openings in the click listener, but each selection only writes a log
     * line.
     */
    private void updateRecyclerView(List<String> list, int selectIndex) {
        PopuwindowItemAdapter popuwindowItemAdapter = new PopuwindowItemAdapter(list, new SelectCallBack() {
            @Override
            public void setSelectedCallBack(int index, String data) {
                Log.i(TAG, "选中=" + data);
            }
        });
        popuwindowItemAdapter.updateIndex(selectIndex);
        recyclerView.setAdapter(popuwindowItemAdapter);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Dims the host before showing and rewrites the three summaries from the stored fields.
        setWindowFilter(alpha, (Activity) context);
        //update data
        updateRecordModeText();
        updateMoveDetectStatusText();
        updateActionDetectGradeText();
        super.showAtLocation(parent, gravity, x, y);
    }

    private void updateRecordModeText() {
        // Any nonzero value shows the second mode, matching the row checked in the record list.
        if (recordMode == 0) {
            tvRecordMode.setText("全天录制");
        } else {
            tvRecordMode.setText("有人经过录制");
        }
    }

    private void updateMoveDetectStatusText() {
        // Text and switch are set together, so the two agree after every update.
        if (actionDetectStatus == 0) {
            tvActionDetect.setText("已关闭");
            switchActionDetect.setChecked(false);
        } else {
            tvActionDetect.setText("已开启");
            switchActionDetect.setChecked(true);
        }
    }

    /**
     * Values outside 0 to 2 leave the previous text in place.
     */
    private void updateActionDetectGradeText() {
        int grade = actionDetectFreq;
        if (grade == 0) {
            tvActionDetectGrade.setText("一分钟");
        } else if (1 == grade) {
            tvActionDetectGrade.setText("三分钟");
        } else if (2 == grade) {
            tvActionDetectGrade.setText("五分钟");
        }
    }

    private void updateDeviceCodeText() {
        if (tvDeviceSerialNo == null) {
            return;
        }
        tvDeviceSerialNo.setText(deviceCode);
    }

    private void updateDevicesSettingItemTitle() {
        if (etDeviceName == null) {
            return;
        }
        etDeviceName.setText(deviceName);
    }

    private void updateDeviceNameText() {
        if (tvDeviceInfoTitle == null) {
            return;
        }
        // The name fills %s as the first line; a null deviceName is printed as "null" by
        // String.format.
        String format = "%s\n设备名称、版本、序列号\n版本更新";
        String value = String.format(Locale.getDefault(), format, deviceName);
        tvDeviceInfoTitle.setText(value);
    }

    private void updateDeviceTypeText() {
        if (tvDeviceType == null) {
            return;
        }
        tvDeviceType.setText(deviceType);
    }

    private void updateFirmwareVersionText() {
        if (tvDeviceFirmwareVersion == null) {
            return;
        }
        tvDeviceFirmwareVersion.setText(deviceVersion);
    }

    private void updateDeviceFirmwareUpdate() {
        if (!isUpdate) {
            //已经是最新版本
            tvDeviceFirmwareUpdate.setText("已经是最新版本");
        } else {
            //有新版本
            tvDeviceFirmwareUpdate.setText("有新版本");
        }
    }

    public void updateDeviceTimeZone(String timeZone) {
        if (tvDeviceTimezone == null) {
            return;
        }
        tvDeviceTimezone.setText(timeZone);
    }

    /**
     * Stores the mode and updates the home summary at once; the list page reads recordMode when it
     * is next opened.
     */
    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
        updateRecordModeText();
    }

    public void setActionDetectStatus(int actionDetectStatus) {
        this.actionDetectStatus = actionDetectStatus;
        updateMoveDetectStatusText();
    }

    public void setActionDetectFreq(int actionDetectFreq) {
        this.actionDetectFreq = actionDetectFreq;
        updateActionDetectGradeText();
    }

    public void setDeviceFirmwareVersion(String version) {
        this.deviceVersion = version;
        updateFirmwareVersionText();
    }

    public void setDeviceCode(String code) {
        this.deviceCode = code;
        updateDeviceCodeText();
    }

    /**
     * Updates both the editable name field and the name line of the device-info entry.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        updateDevicesSettingItemTitle();
        updateDeviceNameText();
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        updateDeviceTypeText();
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
        updateDeviceFirmwareUpdate();
    }

    /**
     * Must be set before the record list is opened; the list adapter calls it on each row tap with
     * the row index, 0 or 1, and the row text.
     */
    public void setRecordModeSelectedCallback(SelectCallBack selectCallback) {
        this.selectRecordModeCb = selectCallback;
    }

    public void setDetectFreqSelectedCallback(SelectCallBack selectCallback) {
        this.selectActionDetectFreqCb = selectCallback;
    }

    /**
     * Listener for the motion-detection switch, whose checked state is set from
     * actionDetectStatus.
     */
    public void setCheckActionDetect(CompoundButton.OnCheckedChangeListener compoundButtonListener) {
        switchActionDetect.setOnCheckedChangeListener(compoundButtonListener);
    }
}
