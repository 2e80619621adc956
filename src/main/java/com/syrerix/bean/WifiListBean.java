/*
 * Serializable grouping of a title, a list of WifiInfoBean entries and an isAdd flag, set through
 * the only constructor and changeable later through setters.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class WifiListBean implements Serializable {
    /**
     * Through isAdd() and setAdd, JavaBeans tools see this as the property add.
     */
    private boolean isAdd;
    private String title;
    /**
     * Stored by reference, not copied.
     */
    private List<WifiInfoBean> wifiInfo;

    public WifiListBean(String title, List<WifiInfoBean> wifiInfo, boolean isAdd) {
        this.title = title;
        this.wifiInfo = wifiInfo;
        this.isAdd = isAdd;
    }

    public String getTitle() {
        return this.title;
    }

    public List<WifiInfoBean> getWifiInfo() {
        return this.wifiInfo;
    }

    public boolean isAdd() {
        return this.isAdd;
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWifiInfo(List<WifiInfoBean> wifiInfo) {
        this.wifiInfo = wifiInfo;
    }
}
