/*
 * Adds loading hooks to the HTTP callback; both default to doing nothing.
 */
package com.syrerix.base;

public interface BaseView extends BaseProtocol.OnHttpCallback {

    default void showLoading() {

    }

    default void hideLoading() {

    }

}
