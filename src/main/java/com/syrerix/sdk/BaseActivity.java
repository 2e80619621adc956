package com.syrerix.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.dialog.LoadingDialog;

/**
 * Base of the plug-in's own screens (live stream, players, device settings): the request they share,
 * a loading dialog, toasts, alerts and the close result that SyrerixAVModule hands on to JS.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String KEY_RESPOND = "respond";
    private static final String RESPOND_CLOSE = "close";

    // Set by the live stream page from its intent; the pages it opens read the same request.
    protected static SyrerixRequestBean params;

    private LoadingDialog loadDialog;

    public void showLoadDialog() {
        if (loadDialog == null) {
            loadDialog = new LoadingDialog(this, "");
        }
        if (!isFinishing() && !loadDialog.isShowing()) {
            loadDialog.show();
        }
    }

    public void hideLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showAlertDialog(String message, String positive, DialogInterface.OnClickListener onPositive,
                                String negative, DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .show();
    }

    public void showSingleAlertDialog(String message, String positive, DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, onPositive)
                .show();
    }

    // Full screen turns the page to landscape without the status bar; leaving it turns back.
    public void setFullScreenConfig() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setNotFullScreenConfig() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Closes the page with RESULT_OK and the "respond" extra that the caller waits for.
    public void setCloseResult() {
        Intent intent = new Intent();
        intent.putExtra(KEY_RESPOND, RESPOND_CLOSE);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        hideLoadDialog();
        super.onDestroy();
    }
}
