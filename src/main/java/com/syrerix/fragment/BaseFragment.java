/*
 * Base class for the app's fragments. It inflates the layout once, keeps it in mRoot, runs the
 * subclass hooks in a fixed order, and returns the same view on later onCreateView calls. It also
 * owns a full-screen loading popup that tells user dismissals apart from programmatic ones, a
 * lazy-load hook tied to the user-visible hint, ImmersionBar status-bar presets and a two-button
 * confirm dialog. onCreate casts the host to BaseActivity, so every host must be one.
 */
package com.syrerix.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.syrerix.activity.BaseActivity;
import com.syrerix.base.BaseView;
import com.syrerix.base.IUIOperation;
import com.syrerix.common.util.CustomPopWindow;
import com.syrerix.common.view.Global;
import com.syrerix.v720.R;

public abstract class BaseFragment extends Fragment implements IUIOperation, BaseView {
    public View mRoot;
    public BaseActivity mActivity;
    /**
     * Set once the user-visible hint turns true and never cleared here; onCreateView reads it to
     * run a lazy load that had to wait for the view.
     */
    private boolean isVisible = false;

    private CustomPopWindow customPopWindow;
    /**
     * Together these flags separate a dismissal started by hideLoading from one caused by the back
     * key or by the popup itself.
     */
    private boolean loadingVisible = false;
    private boolean loadingDismissSilently = false;

    protected void onLazyLoad() {

    }

    protected void onLoadingDismissedByUser() {

    }

    private void buildDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading_layout, null);
        dialogView.setFocusable(true);
        dialogView.setFocusableInTouchMode(true);
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While the loading view has focus, the back key is consumed and closes the popup
                // instead of the screen; this counts as a user dismissal.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (customPopWindow != null) customPopWindow.dissmiss();
                    return true;
                }
                return false;
            }
        });
        customPopWindow = new CustomPopWindow.PopupWindowBuilder(getContext())
                .setView(dialogView)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .enableBackgroundDark(false)//弹出popWindow时，背景是否变暗
                .size(1.0f, 1.0f)    //显示大小
                .setAnimationStyle(R.style.CustomPopWindowStyle)
                .setBgDarkAlpha(0.7f) // 控制亮度
                .setOnDissmissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        onLoadingWindowDismiss();
                    }
                })
                .create();
    }

    private void onLoadingWindowDismiss() {
        // The user callback runs at most once per showLoading; a dismiss when nothing was shown is
        // ignored.
        if (!loadingVisible) return;
        loadingVisible = false;
        if (!loadingDismissSilently) onLoadingDismissedByUser();
    }

    public boolean openButterKnife() {
        return false;
    }

    public <T extends View> T findView(int id) {
        // Only valid once mRoot is inflated, which is from initView onward.
        return mRoot.findViewById(id);
    }

    @Override
    public void hideLoading() {
        if (customPopWindow != null) {
            // The silent flag is raised around dismiss so onLoadingDismissedByUser is skipped, and
            // the finally block lowers it again even if dismiss throws.
            loadingDismissSilently = true;
            try {
                customPopWindow.dissmiss();
            } finally {
                loadingDismissSilently = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes every click to the two-argument onClick, passing the view's id.
        onClick(v, v.getId());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and built only once; later calls reuse the cached view.
        if (mRoot == null) {
            mRoot = inflater.inflate(getLayoutRes(), null);
            initView();
            initListener();
            // The popup is built before initData so subclasses can call showLoading there;
            // otherwise showLoading would return early on a null popup.
            buildDialog();
            initData();
            // 显示懒加载
            if (this.isVisible) {
                onLazyLoad();
            }
        } else {
            try {
                // A reused root may still be attached to its old container, so it is detached
                // before being returned; any failure is ignored.
                unbindWidthParent(mRoot);
            } catch (Exception e) {
            }
        }
        return mRoot;
    }

    public void unbindWidthParent(View root) {
        ViewGroup p = (ViewGroup) root.getParent();
        if (p != null) {
            p.removeView(root);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setBlackBar() {
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(com.welnolor.sdk.R.color.black)     //状态栏颜色，不写默认透明色
                .statusBarDarkFont(false)
                .init();
    }

    public void setColorBar(int color) {
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(color)     //状态栏颜色，不写默认透明色
                .navigationBarColor(R.color.transparent)
                .statusBarDarkFont(true)
                .init();
    }

    public void setTransparentBar(boolean isDarkFont) {
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .statusBarDarkFont(isDarkFont)
                .navigationBarColor(com.welnolor.sdk.R.color.black)
                .init();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the hint becomes true, onLazyLoad runs at once if the view exists; otherwise
        // onCreateView runs it after initData.
        if (getUserVisibleHint()) {
            isVisible = true;
            if (getView() != null) onLazyLoad();
        }

    }

    public void setWhiteBar() {
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(com.welnolor.sdk.R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(com.welnolor.sdk.R.color.white)
                .init();
    }

    public void setWhiteBar2() {
        ImmersionBar.with(this)
                .statusBarColor(com.welnolor.sdk.R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(com.welnolor.sdk.R.color.white)
                .init();

    }


    @Override
    public void showLoading() {
        // Does nothing before buildDialog or when detached; loadingVisible is set before showing
        // so that an immediate dismiss is still tracked.
        if (customPopWindow == null || getActivity() == null) return;
        try {
            loadingVisible = true;
            customPopWindow.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String message) {
        Global.showToast(message);
    }


    public void showDialog(String title, String content, final OnDialogClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(dialog);
                }
            }
        });
        // The negative button has no handler, so it only closes the dialog.
        dialog.setNegativeButton("取消", null);
        // The dialog is shown only while the fragment still has a context.
        if (getContext() != null) dialog.create().show();
    }


    @Override
    public void onHttpSuccess(int code, Message msg) {

    }

    @Override
    public void onHttpError(int code, String error, Object extraData) {

    }

    public interface OnDialogClickListener {
        void onCancel(DialogInterface dialogInterface);

        void onConfirm(DialogInterface dialogInterface);
    }

}
