/*
 * Mutable holder of product-info query conditions, set and read field by field with no checks or
 * conversions.
 */
package com.syrerix.bean;

public class ReqProInfoConditionBean {
    private String app;
    /**
     * Only this field starts as an empty string; app, id, productName and shelfState stay null
     * until set.
     */
    private String devicesCode = "";
    private String id;
    private String productName;
    private String shelfState;

    public String getApp() {
        return this.app;
    }

    public String getDevicesCode() {
        return this.devicesCode;
    }

    public String getId() {
        return this.id;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getShelfState() {
        return this.shelfState;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setDevicesCode(String devicesCode) {
        this.devicesCode = devicesCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setShelfState(String shelfState) {
        this.shelfState = shelfState;
    }

    /**
     * Lists all five fields; an unset field other than devicesCode prints as 'null', because
     * concatenation turns null into that text, while an untouched devicesCode prints as empty
     * quotes.
     */
    public String toString() {
        return "ReqProInfoConditionBean{app='" + this.app + "', shelfState='" + this.shelfState + "', productName='" + this.productName + "', devicesCode='" + this.devicesCode + "', id='" + this.id + "'}";
    }
}
