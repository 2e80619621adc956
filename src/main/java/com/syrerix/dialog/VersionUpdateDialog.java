/*
 * Shows a non-cancelable, full-width update prompt that lists the release remark in a RecyclerView
 * and opens a download or store page. onCreate must run before setUpdateContent, because that
 * method uses contents, adapter and ivDismiss, which onCreate creates. setUpdateContent stores the
 * bean, refills the one-item list and hides the close icon for forced updates. The update button
 * then reads the stored bean.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.VersionUpdateContentAdapter;
import com.syrerix.bean.VersionUpdateBean;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class VersionUpdateDialog extends Dialog implements View.OnClickListener {
    private OnClickListener myListener;
    private RecyclerView recyclerView;
    private List<String> contents;
    private VersionUpdateContentAdapter adapter;
    private Context mContext;
    private ImageView ivDismiss;
    private Button btnVersionUpdate;
    /**
     * The last bean given to setUpdateContent; it is read when the update button is tapped.
     */
    private VersionUpdateBean.DataBean updateBean;
    private Application mApp;

    public VersionUpdateDialog(@NonNull Context context, Application mApp) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
        this.mApp = mApp;
    }

    /**
     * contents is handed to the adapter here. setUpdateContent later edits this list and then
     * calls notifyDataSetChanged.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        contents = new ArrayList<>();
        adapter = new VersionUpdateContentAdapter(contents, mContext);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Two independent checks on the tapped view's id; the close icon and the update button
        // carry different ids.
        if (v.getId() == R.id.iv_dismiss) {
            dismiss();
        }
        if (v.getId() == R.id.btn_version_update) {
            try {
                // An empty pkgUrl opens the store page for com.syrerix.v720; otherwise pkgUrl
                // itself is opened. Any exception, including a missing updateBean or no app to
                // handle the intent, ends in a toast.
                if (updateBean.getPkgUrl().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syrerix.v720"));
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateBean.getPkgUrl()));
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                ToaskUtil.show(mContext, "information not found, update failed");
            }

        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_update);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        // The width fills the screen and the height wraps the content. With the two calls below,
        // neither the back key nor a tap outside can close the dialog.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ivDismiss = findViewById(R.id.iv_dismiss);
        ivDismiss.setOnClickListener(this);

        btnVersionUpdate = findViewById(R.id.btn_version_update);
        btnVersionUpdate.setOnClickListener(this);

        initRecyclerView();
    }

    public interface OnClickListener {
        void onClick(String str);
    }

    public void setOnClickListener(OnClickListener listener) {
        myListener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setUpdateContent(VersionUpdateBean.DataBean dataBean) {
        updateBean = dataBean;
        contents.clear();
        if (dataBean != null) {
            contents.add(dataBean.getRemark());
            if (dataBean.getIsUpdate().equals("1")){
                ivDismiss.setVisibility(View.GONE);
            }

        }
        adapter.notifyDataSetChanged();
    }
}
