/*
 * Shows, in a vertical list, the child entries of one help topic, passed as a serializable
 * CommonProblemBean.ProblemBean under "problems". Tapping an entry that has a router link opens
 * HelpDetailsActivity through startActivityForResult with request code 1, passing the link as
 * "id". An entry without a link shows a toast instead.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.ProblemChildrenAdapter;
import com.syrerix.bean.CommonProblemBean;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private ProblemChildrenAdapter mAdapter;
    private TextView tvTitle;
    private Context mContext;
    private Activity mActivity;
    private RecyclerView recyclerView;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_help;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
        // Both fields hold this activity. mContext builds the adapter and layout manager, and
        // mActivity starts the details screen through getHostActivity.
        mActivity = this;
        mContext = this;
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.NAX_text_181);
        findViewById(R.id.iv_back).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rcv_help);
    }

    @Override
    public void onClick(View v, int id) {
        if (v.getId() == R.id.iv_back) finish();
    }

    /**
     * Shared by the adapter and the click handler, which reads it at the clicked position.
     */
    List<CommonProblemBean.ProblemBean.ChildrenBean> list;

    @Override
    public void initData() {
        Intent intent = getIntent();
        intent.getIntExtra("index", 0);
        CommonProblemBean.ProblemBean mList = (CommonProblemBean.ProblemBean) intent.getSerializableExtra("problems");
        // A missing "problems" extra gives an empty list, so the screen shows no entries.
        if (mList != null) list = mList.getChildren();
        else list = new ArrayList<>();
        mAdapter = new ProblemChildrenAdapter(list, mContext);
        mAdapter.setItemListener((v, position) -> {
            // position indexes the same list given to the adapter. An item without a router link shows
            // a toast instead of opening details.
            if (!TextUtils.isEmpty(list.get(position).getRouterLink())) {
                Intent intent1 = new Intent();
                intent1.setClass(getHostActivity(), HelpDetailsActivity.class);
                intent1.putExtra("id", list.get(position).getRouterLink());
                getHostActivity().startActivityForResult(intent1, 1);
            } else {
                showToast(getString(R.string.cloudStoragePlayback_noContent));
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(mAdapter);
    }

    private Activity getHostActivity() {
        return mActivity;
    }
}
