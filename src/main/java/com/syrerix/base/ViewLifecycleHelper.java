package com.syrerix.base;

/**
 * View生命周期回调管理
 *
 */
public final class ViewLifecycleHelper {

    /**
     * 绑定View层（空实现）
     *
     * @param view baseView
     */
    public static void attachView(BaseView view) {
    }

    /**
     * 解除绑定View层（空实现）
     *
     * @param view baseView
     */
    public static void detachView(BaseView view) {
    }

}
