/*
 * Gives every presenter a CommonProtocol and one shared callback that forwards success and error
 * replies to the attached view, moving onto the main thread first when a reply arrives on another
 * thread.
 */
package com.syrerix.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Holds the protocol and the callback that hands each reply to the view on the main thread.
 * After detachView, replies are dropped.
 */
public class BasePresenter {
    public CommonProtocol mProtocol = new CommonProtocol();
    protected BaseView mBaseView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseProtocol.OnHttpCallback mBaseCallback = new BaseProtocol.OnHttpCallback() {
        @Override
        public void onHttpSuccess(final int reqType, final Message message) {
            runOnMain(() -> {
                // The view is checked when the runnable runs, not when the reply arrives, so a
                // detachView in between still drops the reply.
                if (mBaseView != null) {
                    mBaseView.onHttpSuccess(reqType, message);
                }
            });
        }

        @Override
        public void onHttpError(final int reqType, final String msg, final Object code) {
            runOnMain(() -> {
                if (mBaseView != null) {
                    mBaseView.onHttpError(reqType, msg, code);
                }
            });
        }
    };

    public BasePresenter(BaseView baseView) {
        this.mBaseView = baseView;
    }

    public void detachView() {
        mBaseView = null;
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so the view is called before onHttpSuccess
        // returns. On any other thread it is queued behind the main thread's pending messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
