/*
 * Shows a list of help topics fetched from the server for the system language, and lets the user
 * open a topic or go to the feedback form. initData reads the app name and saved token and creates
 * the presenter. initViews binds an adapter to the still-empty problemList. The first window-focus
 * event sends the request once. A successful reply with method 252 replaces problemList and the
 * adapter's data, so item clicks index the same list that is shown. What a click opens depends on
 * the app value read in initData.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.HelpAdapter;
import com.syrerix.bean.CommonProblemBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class HelpFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private Button btnToSubmitFeedback;
    private TextView tvTitle;
    private HelpAdapter mAdapter;
    private RecyclerView recyclerView;
    List<CommonProblemBean.ProblemBean> problemList = new ArrayList<>();
    private PointsPresenter presenter;
    private String tocket;
    private String app = "";
    private SysLanguageHelper languageHelper = new SysLanguageHelper();
    /**
     * Counts focus events so that the help request is sent only on the first one.
     */
    private int windowFocusChangedCount = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onWindowFocusChanged runs again each time the window regains focus, for example after a
        // child screen closes. The counter is set to 1 on the first call, so the list is not
        // reloaded on return.
        if (windowFocusChangedCount == 0) {
            windowFocusChangedCount++;
            buildDialog();
            showLoading();
            // The reply arrives in onHttpSuccess (method 252) or onHttpError, and both hide the
            // loading indicator shown just before.
            presenter.getMenuByLanguageName(tocket, languageHelper.getLanguageNameFromSystemLanguages(),app);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initData() {

        app = getIntent().getStringExtra("app");

        // A missing or empty extra falls back to "v720", so the request and the click branch
        // always get a non-empty app value.
        if (TextUtils.isEmpty(app))
        {
            app = "v720";
        }


        // If no token is saved, an empty string is sent with the request.
        tocket = SharedPreUtil.getString(this, "tocket", "");
        presenter = new PointsPresenter(this);


    }

    @Override
    public void initListener() {


    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
        initViews();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.setTing_helpAndFeedback);
        btnToSubmitFeedback = findViewById(R.id.btn_to_submit_feedback);
        btnToSubmitFeedback.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        recyclerView = findViewById(R.id.rcv_help);
        // The adapter starts with the empty field list and is refilled through setNewData once the
        // server replies.
        mAdapter = new HelpAdapter(problemList, mContext);

        mAdapter.setItemListener(new HelpAdapter.onItemListener() {
            @Override
            public void onClick(View v, int position) {

                Intent intent = new Intent();

                // Only when the activity was opened with exactly this app label are items treated
                // as single articles, opened by their router link. In every other case an item
                // opens a sub-list of its children.
                if (getApp(HelpFeedbackActivity.this).equals("云储常见问题"))
                {
                    String id =  problemList.get(position).getRouterLink();
                    // An item with a null or empty router link shows a "no content" toast instead
                    // of opening the details screen.
                    if (TextUtils.isEmpty(id)) {
                        showToast(getString(R.string.cloudStoragePlayback_noContent));
                    }else {
                        intent.setClass(getActivity(), HelpDetailsActivity.class);
                        intent.putExtra("id", id);
                        getActivity().startActivityForResult(intent, 1);
                    }
                }
                else
                {

                    // Any non-null children list counts, even an empty one, so such an item still
                    // opens HelpActivity.
                    boolean isChild =  problemList.get(position).getChildren() != null;
                    if (isChild )
                    {
                        intent.setClass(getActivity(), HelpActivity.class);
                        intent.putExtra("index", position);
                        // HelpActivity receives both the tapped position and the whole problem
                        // bean.
                        intent.putExtra("problems", problemList.get(position));
                        getActivity().startActivityForResult(intent, 1);
                    }else {
                        showToast(getString(R.string.cloudStoragePlayback_noContent));
                    }
                }



            }

        });
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(mAdapter);

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        // The feedback button and the back arrow are the only views wired to this handler, in
        // initViews.
        switch (view.getId()) {
            case R.id.btn_to_submit_feedback:
                Intent intent = new Intent();
                intent.setClass(getActivity(), SubmitFeedbackActivity.class);
                intent.putExtra("", "");
                intent.putExtra("", "");
                getActivity().startActivityForResult(intent, 1);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }


    @Override
    public void onHttpError(int method, String error, Object o) {
        super.onHttpError(method, error, o);

        // The loading indicator is hidden even when error is null; a toast appears only for a
        // non-null message.
        hideLoading();
        if (error != null)
            showToast(error);
    }

    @Override
    public void onHttpSuccess(int method, Message msg) {
        super.onHttpSuccess(method, msg);
        hideLoading();
        switch (method) {
            case 252://问题
                CommonProblemBean baseResult = (CommonProblemBean) msg.obj;
                // A null reply or null data leaves the current list and adapter unchanged.
                if (baseResult != null && baseResult.getData() != null) {
                    // The field is replaced by the response list, not copied into, so the click
                    // listener and the adapter keep using the same list.
                    problemList = baseResult.getData();
                    mAdapter.setNewData(problemList);
                }
                break;


        }
    }

    /**
     * Static accessor used by the anonymous item listener to read app.
     */
    static String getApp(HelpFeedbackActivity activity) {
        return activity.app;
    }
}
