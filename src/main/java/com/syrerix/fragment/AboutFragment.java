/*
 * Drives an about and settings screen: app icon and version, agreement and policy links, help
 * pages, and rows that open feature settings screens. Two switches flip stored state strings
 * between "1" and "0" and then post an EventBus event. The settings rows start activities through
 * one ActivityResultLauncher created in initListener, and its callback refreshes the discovery
 * label when the user returns. initView must bind the views before initData uses them. A row for
 * creating a home-screen shortcut is shown only while pinned shortcuts are supported, and this is
 * checked again on each resume.
 */
package com.syrerix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.syrerix.activity.FindNewDeviceManageActivity;
import com.syrerix.activity.HelpFeedbackActivity;
import com.syrerix.activity.LanguageSettingActivity;
import com.syrerix.activity.PersonalizationManageActivity;
import com.syrerix.activity.SystemPowerActivity;
import com.syrerix.activity.WebViewActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LanguageLocaleManage;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ShortcutUtils;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    private ImageView appIcon;
    private TextView appVersion;

    private TextView termsAndConditionsTv;
    private TextView privacyTv;
    private TextView app_sdk_list;
    private MySwitch switch_adp;
    private RelativeLayout rl_adp;
    private RelativeLayout rl_show_adp;
    private MySwitch switch_bluetooth;
    private RelativeLayout rl_bluetooth;
    /**
     * Created in initListener; the four settings rows call launch on it, so those clicks need
     * initListener to have run.
     */
    private ActivityResultLauncher launcher;

    private RelativeLayout rlFindNewDevice,problem_feedback, rlSystemLanguage, rlSystemPower, rlSystemSuggest;

    private TextView tvFndSwitch,tvSlSwitch;
    /**
     * Supplies the agreement and policy URLs used by the two agreement links.
     */
    private SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
    private TextView tv_distribution_network;
    private RelativeLayout rlShortcut;

    public AboutFragment() {
        // Required empty public constructor
    }


    /**
     * Empty override; clicks are handled by onClick(View) below.
     */
    @Override
    public void onClick(View v, int eventId) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Runs only when the fragment is shown again, and reapplies the white bar color also set
        // in initView.
        if (!hidden) {
            setColorBar(com.welnolor.sdk.R.color.white);

        }

    }


    @Override
    public void onResume() {
        super.onResume();
        updateShortcutEntryVisibility();
    }

    /**
     * 仅在支持 Pin 快捷方式时展示入口。
     */
    private void updateShortcutEntryVisibility() {
        // Null until initView binds the row; returning here avoids touching an unbound view.
        if (rlShortcut == null) {
            return;
        }
        // Hides the row when there is no activity, as well as when pinning is unsupported.
        boolean isSupported = mActivity != null
                && ShortcutUtils.Build().isPinShortcutSupported(mActivity);
        rlShortcut.setVisibility(isSupported ? View.VISIBLE : View.GONE);
        // The listener is cleared while the row is hidden, so it cannot trigger shortcut creation.
        rlShortcut.setOnClickListener(isSupported ? this : null);
    }

    /**
     * Builds a JSON object from stored user fields, each defaulting to an empty string, shows it
     * in the user info block and wires up its copy button; the token is read from the stored key
     * "tocket" as written.
     */
    public void setUserInfo() {
        JSONObject object = new JSONObject();
        // Any exception is swallowed, and the text then shows whichever keys were added before it.
        try {
            object.put("token", SharedPreUtil.getString(mActivity, "tocket", ""));
            object.put("userid", SharedPreUtil.getString(mActivity, "userid", ""));
            object.put("phone", SharedPreUtil.getString(mActivity, "phone", ""));
            object.put("userName", SharedPreUtil.getString(mActivity, "userName", ""));
            object.put("userPortrait", SharedPreUtil.getString(mActivity, "userPortrait", ""));
            object.put("wxName", SharedPreUtil.getString(mActivity, "wxName", ""));
            object.put("isBindWx", SharedPreUtil.getString(mActivity, "isBindWx", ""));
            object.put("flag",  SharedPreUtil.getString(mActivity, "flag",""));

        } catch (Exception e) {
        }

        View llUserInfo = findView(R.id.llUserInfo);
        llUserInfo.setVisibility(View.VISIBLE);
        TextView tvUserInfo = (TextView) findView(R.id.tvUserInfo);
        tvUserInfo.setText(object.toString());
        View btnCopyUserInfo = findView(R.id.btnCopyUserInfo);
        // Copies the text shown at click time.
        btnCopyUserInfo.setOnClickListener(view -> {
            copyToClipboard(tvUserInfo.getText().toString());
        });
    }

    //复制
    public void copyToClipboard(String text) {
        // Needs a non-null mActivity; the clip uses a fixed label, and a toast confirms the copy.
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        showToast("copy successfully");
    }


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_about;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initView() {
        appIcon = (ImageView) findView(R.id.app_icon);
        appVersion = (TextView) findView(R.id.appversion);
        switch_adp = (MySwitch) findView(R.id.switch_adp);
        rl_adp = (RelativeLayout) findView(R.id.rl_adp);
        rl_show_adp = (RelativeLayout) findView(R.id.rl_show_adp);
        rl_bluetooth = (RelativeLayout) findView(R.id.rl_bluetooth);
        switch_bluetooth = (MySwitch) findView(R.id.switch_bluetooth);
        termsAndConditionsTv = (TextView) findView(R.id.terms_and_conditions);
        privacyTv = (TextView) findView(R.id.privacy_policy);
        findView(R.id.top_bar).setOnClickListener(this);
        findView(R.id.record_number).setOnClickListener(this);

        termsAndConditionsTv.setOnClickListener(this);
        // Names are shown inside 《》 brackets; onClick strips these brackets again when it uses a
        // name as a page title.
        termsAndConditionsTv.setText("《" + getString(R.string.userAgreement) + "》");
        privacyTv.setOnClickListener(this);
        privacyTv.setText("《" + getString(R.string.privacyPolicy) + "》");

        findView(R.id.intelligent_customer_service).setOnClickListener(this);
        rl_show_adp.setOnClickListener(this);
        switch_adp.setOnClickListener(this);
        switch_bluetooth.setOnClickListener(this);
        // The same white color is applied again in onHiddenChanged when the fragment is shown.
        setColorBar(com.welnolor.sdk.R.color.white);
        //加载和应用图标
        Glide.with(this)
                .load(R.mipmap.logo)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(60))).into(appIcon)
        ;
        // The version text is the localized prefix followed directly by the app's version name.
        appVersion.setText(getString(R.string.version) + SystemUtil.getVersionName(mActivity));

        rlFindNewDevice = (RelativeLayout) findView(R.id.rlFindNewDevice);
        rlFindNewDevice.setOnClickListener(this);
        problem_feedback = (RelativeLayout) findView(R.id.problem_feedback);
        problem_feedback.setOnClickListener(this);
        rlSystemLanguage = (RelativeLayout) findView(R.id.rlSystemLanguage);
        rlSystemLanguage.setOnClickListener(this);
        rlSystemPower = (RelativeLayout) findView(R.id.rlSystemPower);
        rlSystemPower.setOnClickListener(this);
        rlSystemSuggest = (RelativeLayout) findView(R.id.rlSystemSuggest);
        rlSystemSuggest.setOnClickListener(this);

        tvFndSwitch = (TextView) findView(R.id.tvFndSwitch);
        tvSlSwitch = (TextView) findView(R.id.tvSlSwitch);
        app_sdk_list = (TextView) findView(R.id.app_sdk_list);
        app_sdk_list.setOnClickListener(this);
        tv_distribution_network = (TextView) findView(R.id.tv_distribution_network);
        tv_distribution_network.setOnClickListener(this);
        findView(R.id.rlUserGuide).setOnClickListener(this);
        findView(R.id.rlFreeBenefits).setOnClickListener(this);

        rlShortcut = (RelativeLayout) findView(R.id.rlShortcut);
        // Called here so the row is correct on the first layout; onResume repeats the check.
        updateShortcutEntryVisibility();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each browser link is opened only while the fragment is attached to an activity.
            case R.id.record_number:
                if (this.mActivity != null) {
                    SystemUtil.openInBrowser(mActivity, "https://beian.miit.gov.cn/#/home");
                }
                break;
            case R.id.terms_and_conditions:
                // Brackets are removed in case the resource string itself contains them, giving a
                // clean page title.
                WebViewActivity.start(getActivity(), getString(R.string.userAgreement).replace("《", "").replace("》", ""), sysLanguageHelper.getUserProtocol());
                break;
            case R.id.privacy_policy:
                WebViewActivity.start(getActivity(), getString(R.string.privacyPolicy).replace("《", "").replace("》", ""), sysLanguageHelper.getPrivacyProtocol());
                break;
            case R.id.intelligent_customer_service:
                if (this.mActivity != null) {
                    SystemUtil.openInBrowser(mActivity, "https://app.vendor.example/kf.html");
                }
                break;
            case R.id.rl_show_adp:
                // The hidden ADP row is toggled only when Config.TenChick() returns true;
                // otherwise the click does nothing.
                if (Config.TenChick()) {
                    if (rl_adp.getVisibility() == View.VISIBLE) {
                        rl_adp.setVisibility(View.GONE);
                    } else {
                        rl_adp.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.switch_adp:
                // Flips based on the value from Config, not on the switch's own checked state: "1"
                // becomes "0", and anything else, such as an empty value, becomes "1".
                if (Config.getAdpState(this.mActivity).equals("1")) {
                    switch_adp.setChecked(false);
                    SharedPreUtil.saveString(this.mActivity, "adpState", "0");
                } else {
                    switch_adp.setChecked(true);
                    SharedPreUtil.saveString(this.mActivity, "adpState", "1");
                }
                // Code 0 marks the ADP switch; the Bluetooth switch posts the same event name with
                // code 1.
                EventBus.getDefault().post(new AnyEventType("event_adp_bluetooth_update", 0, "000"));
                break;
            case R.id.switch_bluetooth:
                if (Config.getBluetoothState().equals("1")) {
                    switch_bluetooth.setChecked(false);
                    SharedPreUtil.saveString(this.mActivity, "bluetoothState", "0");
                } else {
                    switch_bluetooth.setChecked(true);
                    SharedPreUtil.saveString(this.mActivity, "bluetoothState", "1");
                }
                EventBus.getDefault().post(new AnyEventType("event_adp_bluetooth_update", 1, "000"));
                break;
            case R.id.app_sdk_list:


                // The page title is the row's visible text with the brackets removed.
                WebViewActivity.start(getActivity(), app_sdk_list.getText().toString().replace("《", "").replace("》", ""), "https://agreement.vendor.example/user_agreement/#/sdk/sdk_file");

                break;
            case R.id.tv_distribution_network:
                WebViewActivity.start(getActivity(), tv_distribution_network.getText().toString(), "https://helper.partner.example/helper");
                break;
            case R.id.problem_feedback:
                // The current_package_type string resource decides the target: "china" opens the
                // in-app feedback screen with an empty device extra, and any other value opens the
                // FAQ page in a browser.
                if (getString(R.string.current_package_type).equals("china")) {

                    Intent intent = new Intent(getContext(), HelpFeedbackActivity.class);
                    intent.putExtra("device", "");
                    startActivity(intent);


                } else {
                    SystemUtil.openInBrowser(this.mActivity,
                            "https://app.vendor.example/frequently-asked-questions.html");

                }
                break;
            case R.id.rlFindNewDevice:
                Intent fndIntent = new Intent(mActivity, FindNewDeviceManageActivity.class);
                // Started through the launcher so that the result callback can refresh the
                // discovery label on return.
                launcher.launch(fndIntent);
                break;

            case R.id.rlFreeBenefits:
                if (this.mActivity != null) {
                    SystemUtil.openInBrowser(mActivity, "https://app.vendor.example/activity.html");
                }

                break;

            case R.id.rlSystemLanguage:
                Intent slIntent = new Intent(mActivity, LanguageSettingActivity.class);
                launcher.launch(slIntent);
                break;

            case R.id.rlSystemPower:
                Intent spIntent = new Intent(mActivity, SystemPowerActivity.class);
                launcher.launch(spIntent);
                break;

            case R.id.rlSystemSuggest:
                Intent psIntent = new Intent(mActivity, PersonalizationManageActivity.class);
                launcher.launch(psIntent);
                break;

            case R.id.rlUserGuide:
                if (this.mActivity != null) {
                    SystemUtil.openInBrowser(mActivity, "https://app.vendor.example/use-teach.html");
                }

                break;

            case R.id.rlShortcut:
                // 满足条件才会显示该入口，点击后创建 H5 快捷方式。
                if (mActivity != null) {
                    ShortcutUtils.Build().createH5Shortcut(mActivity);
                }
                break;

        }
    }

    @Override
    public void initListener() {
        // registerForActivityResult must run before the fragment reaches the STARTED state or it
        // throws, so it is done during setup rather than inside a click.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult activityResult) {

                        // Only RESULT_CANCELED is handled; this is also the code an activity
                        // returns when it finishes without setting a result, for example on back.
                        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
                            // Guards against the label not being bound yet; the text is then
                            // re-read from Config's Bluetooth state.
                            if (tvFndSwitch!=null) {
                                if (Config.getBluetoothState().equals("1")) {

                                    //蓝牙开关状态
                                    tvFndSwitch.setText(R.string.indexDiscoverBlueOpen);
                                } else {

                                    //蓝牙开关状态
                                    tvFndSwitch.setText(R.string.setTing_closure);
                                }

                            }
                        }

                    }
                });
    }

    @Override
    public void initData() {
        // Exceptions while reading or applying the ADP state are swallowed, leaving the switch as
        // inflated.
        try {
            //ADP 开关:
            switch_adp.setChecked(Config.getAdpState(this.mActivity).equals("1"));
        } catch (Exception e) {
        }

        // Unlike the ADP read, this is not guarded and needs tvFndSwitch from initView; "1" shows
        // the open text and anything else the closed text.
        if (Config.getBluetoothState().equals("1")) {

            //蓝牙开关状态
            tvFndSwitch.setText(R.string.indexDiscoverBlueOpen);
        } else {

            //蓝牙开关状态
            tvFndSwitch.setText(R.string.setTing_closure);
        }

        // tvSlSwitch is set only here, so the result callback does not refresh the language label
        // after the language screen returns.
        if (this.mActivity != null) {
            //系统语言
            tvSlSwitch.setText(LanguageLocaleManage.getLanguageName(this.mActivity));
        }
    }
}
