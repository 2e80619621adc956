/*
 * Collects a Wi‑Fi name and password during device setup and hands them back to the calling screen
 * instead of sending them. initView binds the views and calls initInfo, which sets up the voice
 * prompt and the password toggle, and initData then loads the scan list and opens WifiListDialog
 * at once. Picking a network through EventBus fills the fields. "next" asks for confirmation, then
 * sets result code 100 with extras "s" and "p", stores the password under the network name with
 * SharedPreUtil and finishes. isPlaySound is saved and decides whether the prompt plays in the
 * lifecycle methods.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AudioPlayer;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.WifiListDialog;
import com.syrerix.dialog.WifiPasswordDialog;
import com.syrerix.v720.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkSelectionActivity extends BaseActivity implements View.OnClickListener {

    private List<ScanResult> resultList;
    private WifiListDialog wifiListDialog;
    private EditText passwordEditText;
    private EditText wifiNameET;
    private ImageView togglePasswordVisibility;
    private ImageView wifiListBottom;
    private AudioPlayer audioPlayer;
    private String language;
    /**
     * 0 means the voice prompt is on and 1 means it is muted; it is stored under "isPlaySound"
     * with default 0.
     */
    private int isPlaySound = 0;
    private CheckBox mute;
    private void initInfo() {
        // Must run after initView has bound mute and the password views, since it uses them
        // directly.
        isPlaySound = SharedPreUtil.getInt(this, "isPlaySound", 0);
        language = Utils.getSysLanguage();
        audioPlayer = new AudioPlayer(this);
        mute.setVisibility(View.VISIBLE);
        // The prompt plays only when not muted and the system language is "zh"; a checked box
        // means sound on, and for other languages the box is made INVISIBLE but still takes up its
        // space.
        if (isPlaySound == 0 && language.equals("zh")) {
            audioPlayer.play(R.raw.bind2);
            mute.setChecked(true);
        } else {
            mute.setChecked(false);
            if(!language.equals("zh")) {
                mute.setVisibility(View.INVISIBLE);
            }
        }

        //初始密码不可见
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        togglePasswordVisibility.setOnClickListener(v -> {
            // Changing the input type can move the cursor, so its offset is
            // read first and restored afterwards.
            int cursorPosition = passwordEditText.getSelectionStart(); // 获取光标位置
            // 切换密码可见性
            if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                // 当前为密码不可见状态，切换为可见状态
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                togglePasswordVisibility.setImageResource(R.drawable.ic_eye_open);
            } else {
                // 当前为密码可见状态，切换为不可见状态
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                togglePasswordVisibility.setImageResource(R.drawable.ic_eye);
            }
            // 恢复光标位置
            passwordEditText.setSelection(cursorPosition);
        });

    }

    /**
     * The argument is used only when the dialog is first created; later calls just show the
     * existing dialog, and new lists reach it through initData in the timeout handler.
     */
    private void openWifiList(List<ScanResult> resultList) {
        if (wifiListDialog == null) {
            wifiListDialog = new WifiListDialog(this, resultList);
        }
        // Skips showing the dialog while the activity is finishing, so no window is opened on a
        // closing screen.
        if (!isFinishing()) {
            wifiListDialog.show();
        }
    }

    /**
     * Request code 1; on confirmation the caller gets result code 100 with the name in "s" and the
     * password in "p".
     */
    public static void start(Activity c) {
        Intent intent = new Intent();
        intent.setClass(c, NetworkSelectionActivity.class);
        c.startActivityForResult(intent, 1);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
        // Events without an attached object are ignored for every command.
        if(event.getObj() == null) {
            return;
        }
        String cmd = event.getCmd();
        switch (cmd) {
            case "event_wifi_get_change":
                LogUtil.e("刷新wifi");
                showProgressDialog(getString(R.string.setTing_search));
                break;
            case "event_loading_timeout":
                dismissProgressDialog();
                // Only msg_id 5000 reloads the scan list into the open list dialog; other timeout
                // ids just close the progress dialog.
                if (event.msg_id == 5000) {
                    resultList = Config.getWifiList(getContext());
                    wifiListDialog.initData(resultList);
                }
                break;
            case "event_wifi_check":
                WifiInfoBean wifiInfoBean = (WifiInfoBean) event.getObj();
                wifiNameET.setText(wifiInfoBean.getWifiName());
                passwordEditText.setText(wifiInfoBean.getWifiPassword());
                if(wifiListDialog != null && wifiListDialog.isShowing()) {
                    wifiListDialog.dismiss();
                }
                passwordEditText.requestFocus();
                break;
        }
    }

    @Override
    public void initData() {
        // The list is loaded and shown as soon as the screen opens, so the user starts by picking
        // a network.
        resultList = Config.getWifiList(getContext());
        openWifiList(resultList);
    }

    @Override
    public void initView() {
        mute = findViewById(R.id.mute);
        passwordEditText = findViewById(R.id.passwordEditText);
        wifiNameET = findViewById(R.id.et_num2);
        togglePasswordVisibility = findViewById(R.id.togglePasswordVisibility);
        wifiListBottom = findViewById(R.id.wifi_list_bottom);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        findViewById(R.id.mute).setOnClickListener(this);
        findViewById(R.id.wifi_list_bottom).setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);
        initInfo();
    }

    @Override
    public void initListener() {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_network_selection;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int sn) {
        switch (view.getId()){
            case R.id.closeWebview:
                finish();
                break;
            case R.id.next:
                // Only the name is required here; an empty password is allowed and passed on as an
                // empty string.
                if (wifiNameET.getText().toString().isEmpty()) {
                    ToaskUtil.show(getContext(), R.string.ADD_inputSsid);
                    return;
                }
                // Any exception thrown while building or showing the dialog is caught and ignored,
                // which leaves the screen unchanged.
                try {
                    WifiPasswordDialog wifiPasswordDialog = new WifiPasswordDialog(this, wifiNameET.getText().toString(),
                            passwordEditText.getText().toString());
                    wifiPasswordDialog.setOnConfirmListener(() -> {
                        Intent intent = new Intent();
                        intent.putExtra("s", wifiNameET.getText().toString());
                        intent.putExtra("p", passwordEditText.getText().toString());
                        setResult(100, intent);
                        // The password is saved under the SSID as its key, so each network keeps
                        // its own last password.
                        SharedPreUtil.saveString(this, wifiNameET.getText().toString(), passwordEditText.getText().toString());

                        finish();
                    });
                    wifiPasswordDialog.show();
                } catch (Exception e) {
                }
                break;

            case R.id.wifi_list_bottom:
                resultList = Config.getWifiList(getContext());
                openWifiList(resultList);
                break;

            case R.id.mute:
                // Tapping flips the stored flag: from muted it checks the box and replays the
                // prompt (only for "zh"); from sound-on it unchecks the box and stops playback,
                // and either state is saved.
                if (isPlaySound == 1) {
                    isPlaySound = 0;
                    mute.setChecked(true);
                    if(language.equals("zh")) {
                        audioPlayer.play(R.raw.bind2);
                    }
                } else {
                    isPlaySound = 1;
                    mute.setChecked(false);
                    audioPlayer.stop();
                }
                SharedPreUtil.saveInt(this, "isPlaySound", isPlaySound);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the screen leaves the foreground; onResume resumes it only if the
        // prompt is on and the language is "zh".
        if(audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!audioPlayer.isPlaying() && isPlaySound == 0 && language.equals("zh")) {
            audioPlayer.resume();
        }
    }
}
