/*
 * Callback fired when a device media item in a grid is clicked.
 */
package com.syrerix.adapter;

import com.syrerix.bean.DeviceMediaBean;

public interface AssNiceGridViewListener {

    void clickItem(DeviceMediaBean deviceMediaBean);
}
