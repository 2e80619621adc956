/*
 * A one-method callback interface; the settings window stores the instance given at construction.
 */
package com.syrerix.widget.dialog.callback;

public interface IWindowCallback {
    //检测微信推送绑定状态
    void toCheckWxPushBind();
}
