/*
 * Shows a list of app languages, marks the one whose id is saved under "languageCode" in shared
 * preferences, and lets the user move that single selection by tapping rows. initData calls
 * initLanguage first, which builds the list and sets position; the adapter and the initial scroll
 * then use both. The title bar's right button opens a confirmation dialog for the row at position.
 * Confirming saves that row's id, relaunches the app's launch activity and ends the current
 * process.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.syrerix.adapter.LanguageSettingAdapter;
import com.syrerix.bean.LanguageSettingBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageSettingActivity extends BaseActivity {

    private LinearLayout llBack;

    private TextView tvBarRight;

    private RecyclerView recyclerView;

    private List<LanguageSettingBean> languages;

    private LanguageSettingAdapter languageSettingAdapter;

    /**
     * Index in languages of the selected row. It stays 0 if the saved code matches no entry, and
     * in that case no row is marked selected.
     */
    private int position = 0;

    @Override
    public void onClick(View view, int position) {

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {

            case R.id.ll_back:
                finish();
                break;

            case R.id.tvBarRight:
                // Uses the current selection even when it equals the saved language, so confirming
                // re-saves the same code and still restarts.
                createAlertDialog(position);
                break;

        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_sys_language_setting;
    }

    @Override
    public void initView() {
        llBack = findViewById(R.id.ll_back);
        TextView tvBarTitle = findViewById(R.id.tv_title);
        tvBarTitle.setText(getString(R.string.NAX_text_305));
        tvBarRight = findViewById(R.id.tvBarRight);
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public void initListener() {
        llBack.setOnClickListener(this);
        tvBarRight.setOnClickListener(this);
    }

    @Override
    public void initData() {
        //  设置颜色
        setColorBar(com.welnolor.sdk.R.color.white);
        // Must run before the adapter is built: it creates the languages list the adapter receives
        // and sets the position used by scrollToPosition below.
        initLanguage();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        languageSettingAdapter = new LanguageSettingAdapter(languages, mContext);
        recyclerView.setAdapter(languageSettingAdapter);

        languageSettingAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<LanguageSettingBean>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<LanguageSettingBean, ?> adapter, @NonNull View view, int position) {
                // Tapping the already selected row does nothing. Example: with "en" saved,
                // position is 4; tapping row 1 clears row 4, selects row 1, refreshes only those
                // two rows and sets position to 1.
                if (!languages.get(position).isSelect()) {
                    // The qualified name reaches the field, because the listener's position
                    // parameter hides it.
                    languages.get(LanguageSettingActivity.this.position).setSelect(false);
                    languages.get(position).setSelect(true);
                    languageSettingAdapter.notifyItemChanged(LanguageSettingActivity.this.position);
                    languageSettingAdapter.notifyItemChanged(position);
                    LanguageSettingActivity.this.position = position;
                }
            }
        });

        recyclerView.scrollToPosition(position);
    }

    private void createAlertDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog cannot be dismissed by back or by an outside tap, so it closes only through
        // one of its two buttons.
        builder.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.NAX_text_307) + "  " + languages.get(position).getLanguage() + " ? " + getString(R.string.NAX_text_308) + "!")
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // initLanguage reads this same key on the next launch, so the two key
                        // strings must stay identical.
                        SharedPreUtil.saveString(mContext, "languageCode", languages.get(position).getLanguageId());
                        fullyRestartApp();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is called after show(), because the dialog creates its buttons only then.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF3D5AFE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF999999);
    }

    private void initLanguage() {
        languages = new ArrayList<>();
        // The "system" id equals the default that initLanguage reads back when nothing is saved,
        // so a fresh install selects row 0. The order of these entries fixes the row indexes held
        // in position.
        languages.add(new LanguageSettingBean(getString(R.string.NAX_text_306), false, "system"));
        languages.add(new LanguageSettingBean("简体中文（简体中文）", false, "zh"));
        languages.add(new LanguageSettingBean("繁體中文（繁体中文）", false, "zh-rTW"));
        languages.add(new LanguageSettingBean("Deutsch（德语）", false, "de"));
        languages.add(new LanguageSettingBean("English（英文）", false, "en"));
        languages.add(new LanguageSettingBean("Español（西班牙语）", false, "es"));
        languages.add(new LanguageSettingBean("français（法语）", false, "fr"));
        languages.add(new LanguageSettingBean("italiano（意大利语）", false, "it"));
        languages.add(new LanguageSettingBean("日本語（日语）", false, "ja"));
        languages.add(new LanguageSettingBean("한국어（韩语）", false, "ko"));
        languages.add(new LanguageSettingBean("Polski（波兰语）", false, "pl"));
        languages.add(new LanguageSettingBean("Português（葡萄牙语）", false, "pt"));
        languages.add(new LanguageSettingBean("Русский язык（俄语）", false, "ru"));
        languages.add(new LanguageSettingBean("ภาษาไทย（泰语）", false, "th"));
        languages.add(new LanguageSettingBean("Tiếng Việt（越南语）", false, "vi"));
        String code = SharedPreUtil.getString(mContext, "languageCode", "system");
        // Linear search that stops at the first entry whose id equals the saved code.
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getLanguageId().equals(code)) {
                languages.get(i).setSelect(true);
                position = i;
                break;
            }
        }
    }

    private void fullyRestartApp() {
        // Any exception is caught and ignored; the language code saved before this call stays
        // stored.
        try {
            // relaunch the default launch activity, then kill this process
            Intent mStartActivity =
                    mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mStartActivity);
            // The process is ended right after the relaunch intent is sent, so the app starts
            // again in a new process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception ex) {
        }
    }

}
