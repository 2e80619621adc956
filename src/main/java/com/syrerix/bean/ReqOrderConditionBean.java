/*
 * Mutable holder of order query conditions whose four String fields start as empty strings, so a
 * fresh instance returns "" rather than null until a setter is passed null.
 */
package com.syrerix.bean;

public class ReqOrderConditionBean {
    private String devicesCode = "";
    private String id = "";
    private String orderType = "";
    private String state = "";

    public String getDevicesCode() {
        return this.devicesCode;
    }

    public String getId() {
        return this.id;
    }

    public String getOrderType() {
        return this.orderType;
    }

    public String getState() {
        return this.state;
    }

    public void setDevicesCode(String devicesCode) {
        this.devicesCode = devicesCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Builds one line from orderType, state and id in that order; string concatenation turns a
     * null field into the text null.
     */
    public String toString() {
        return "ReqOrderConditionBean{orderType='" + this.orderType + "', state='" + this.state + "', id='" + this.id + "'}";
    }
}
