/*
 * Shown when submitting a new device fails. It offers three actions: go back, open the
 * customer-service page in a browser, or open the usage tutorial page. Each action also closes the
 * screen. Taps pass through Config.notDoubleChickD first and are ignored when it returns false.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welnolor.sdk.R;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SystemUtil;

//添加设备提交失败界面
public class InstallGuideFalseActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Opened for a result with request code 1 from the calling activity.
     */
    public static void start(Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, InstallGuideFalseActivity.class);
        activity.startActivityForResult(intent, 1);
    }
    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

    }
    private TextView tv_complete;
    @Override
    public void initView() {
        // R here is com.welnolor.sdk.R, so this screen's own ids and layout are taken from
        // com.syrerix.v720.R by full name.
        setColorBar(R.color.white);
        findViewById(com.syrerix.v720.R.id.complete).setOnClickListener(this);
        findViewById(com.syrerix.v720.R.id.complete1).setOnClickListener(this);

        tv_complete = (TextView) findView(com.syrerix.v720.R.id.tv_complete);
        // The tutorial text is underlined through its paint flag so that it reads as a link.
        tv_complete.getPaint().setUnderlineText(true);
        tv_complete.setOnClickListener(this);

    }

    @Override
    public void onClick(View view, int position) {
        // A tap is dropped whenever notDoubleChickD returns false, so rapid repeat taps do not
        // open the page twice.
        if(!Config.notDoubleChickD()){
            return;
        }
        if(view.getId()==com.syrerix.v720.R.id.complete){
            //返回
            finish();
        }
        else if(view.getId()==com.syrerix.v720.R.id.complete1){
            //联系客服
            SystemUtil.openInBrowser(this,"https://app.vendor.example/kf.html");
            // The screen closes after handing off to the browser, so going back does not return
            // here.
            finish();
        }

        else if(view.getId()==com.syrerix.v720.R.id.tv_complete){

            //使用教程H5
            SystemUtil.openInBrowser(this,"https://app.vendor.example/use-teach.html");
            finish();
        }
    }

    @Override
    public int getLayoutRes() {
        return com.syrerix.v720.R.layout.activity_install_guide_false;
    }


}
