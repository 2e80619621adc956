package com.syrerix.common.listener;

/**
 * Ad results: 1 loaded (it shows), 2 failed, 3 opened, 4 closed, 5 clicked, 6 a native ad shows in
 * its container, 8 reward earned.
 */
public interface NaxIncentiveAdListener {
    void onIncentiveAdResult(Object obj);
}
