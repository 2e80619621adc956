/*
 * Screen with one switch for the personal recommendation setting. initView binds the back row,
 * title, hint and switch, and initData sets the switch from Config.getPersonalRecommend. Each tap
 * flips the switch and saves the opposite string value under "PersonalRecommend" with
 * SharedPreUtil.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welnolor.sdk.R;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.MySwitch;

public class PersonalizationManageActivity extends BaseActivity {
    private LinearLayout llBack;
    private TextView tvTitle;
    private MySwitch mySwitch;
    private TextView tvHint;

    @Override
    public void initData() {
        setColorBar(R.color.white);
        // Only the exact string "1" shows the switch on; any other value shows it off.
        if (Config.getPersonalRecommend().equals("1")){
            mySwitch.setChecked(true);
        }else {
            mySwitch.setChecked(false);
        }

    }

    @Override
    public void initListener() {
        // Both views send clicks to this activity's onClick, which tells them apart by view id.
        llBack.setOnClickListener(this);
        mySwitch.setOnClickListener(this);

    }

    @Override
    public void initView() {
        llBack = (LinearLayout) findViewById(com.syrerix.v720.R.id.iv_back);
        tvTitle = (TextView) findViewById(com.syrerix.v720.R.id.tv_title);
        tvTitle.setText(com.syrerix.v720.R.string.NAX_text_300);
        tvHint = (TextView) findViewById(com.syrerix.v720.R.id.tvHint);
        mySwitch = (MySwitch) findViewById(com.syrerix.v720.R.id.mySwitch);

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(@NonNull View v, int id) {

        switch (v.getId()){
            case com.syrerix.v720.R.id.iv_back:
                this.finish();
                break;
            case com.syrerix.v720.R.id.mySwitch:
                // The toggle reads the value from Config, not the switch's own state. For example,
                // "1" turns the switch off and saves "0".
                if (Config.getPersonalRecommend().equals("1")){
                    mySwitch.setChecked(false);
                    SharedPreUtil.saveString(this ,"PersonalRecommend" ,"0");
                }else {
                    mySwitch.setChecked(true);
                    SharedPreUtil.saveString(this ,"PersonalRecommend" ,"1");
                }
                break;
            default:
                break;
        }

    }

    @Override
    public int getLayoutRes() {
        // Layout whose ids initView and onClick look up.
        return com.syrerix.v720.R.layout.activity_personalization_manage;
    }
}
