/*
 * Callback that hands back a selected item as its index and its string.
 */
package com.syrerix.widget.aviplayer.icallback;

public interface SelectCallBack {
    void setSelectedCallBack(int index, String selectStr);
}
