/*
 * Builds a paged search request: page number and size, a start and end date held as long values,
 * and a nested ConditionBean that carries the filter fields. The outer toString embeds the
 * condition's own toString, so logging the request shows every filter field. Both classes are
 * Serializable, and every field defaults to null or 0 because none has an initializer.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class VideoFileSearchBean implements Serializable {


    /**
     * Paging starts at 0 by default and there is no default page size, so an unset request asks
     * for page 0 with size 0.
     */
    private int pageNum;

    private int pageSize;

    /**
     * Both dates are plain longs with no unit or ordering check. setStartDate and setEndDate store
     * values as given, so a start after the end is kept unchanged.
     */
    private long endDate;

    private long startDate;

    /**
     * This field is public and is also exposed by getCondition and setCondition, so code can
     * replace it either way; both paths write the same field.
     */
    public ConditionBean condition;

    public ConditionBean getCondition() {
        return condition;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Stores the reference itself, so later changes to the passed ConditionBean show up in this
     * request.
     */
    public void setCondition(ConditionBean condition) {
        this.condition = condition;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * setPageNum and setPageSize accept any int, including 0 or negatives.
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public String toString() {
        // Prints condition through ConditionBean.toString, or as null when no condition was set.
        return "VideoFileSearchBean{" +
                "pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                ", endDate=" + endDate +
                ", startDate=" + startDate +
                ", condition=" + condition +
                '}';
    }

    /**
     * Filter fields for the search, covering device, user, order and product attributes. The outer
     * request treats it as one unit, and none of its setters check or link values.
     */
    public static class ConditionBean implements Serializable {
        private String device;

        private String ipAddr;

        private String uuid;

        private String devicesCode;

        private String appUserId;

        private String id;

        /**
         * The order amount is an int while origPrice and price are Strings, so amounts and prices
         * come in different forms and are not converted here.
         */
        private int orderAmount;

        private String orderInfo;

        private String orderType;

        private String payNum;

        private String productId;

        private String productName;

        private String state;

        private String userId;

        private String userPhone;

        /**
         * successTime and createTime are ints, unlike the long startDate and endDate of the outer
         * request, so the two sets of time values have different ranges.
         */
        private int successTime;

        private int createTime;

        private String app;

        private String devicesType;

        private String origPrice;

        private String price;

        private String productState;

        private String shelfState;

        /**
         * Getters return fields as stored, and the string fields read null until set, since none
         * has a default.
         */
        public String getApp() {
            return app;
        }

        public String getAppUserId() {
            return appUserId;
        }

        public int getCreateTime() {
            return createTime;
        }

        public String getDevice() {
            return device;
        }

        public String getDevicesCode() {
            return devicesCode;
        }

        public String getDevicesType() {
            return devicesType;
        }

        public String getId() {
            return id;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public int getOrderAmount() {
            return orderAmount;
        }

        public String getOrderInfo() {
            return orderInfo;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getOrigPrice() {
            return origPrice;
        }

        public String getPayNum() {
            return payNum;
        }

        public String getPrice() {
            return price;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductState() {
            return productState;
        }

        public String getShelfState() {
            return shelfState;
        }

        public String getState() {
            return state;
        }

        public int getSuccessTime() {
            return successTime;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserPhone() {
            return userPhone;
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * Setters assign the argument with no check, so passing null clears a string field.
         */
        public void setApp(String app) {
            this.app = app;
        }

        public void setAppUserId(String appUserId) {
            this.appUserId = appUserId;
        }

        public void setCreateTime(int createTime) {
            this.createTime = createTime;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setDevicesCode(String devicesCode) {
            this.devicesCode = devicesCode;
        }

        public void setDevicesType(String devicesType) {
            this.devicesType = devicesType;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIpAddr(String ipAddr) {
            this.ipAddr = ipAddr;
        }

        public void setOrderAmount(int orderAmount) {
            this.orderAmount = orderAmount;
        }

        public void setOrderInfo(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        public void setOrderType(String orderType) {
            this.orderType = orderType;
        }

        public void setOrigPrice(String origPrice) {
            this.origPrice = origPrice;
        }

        public void setPayNum(String payNum) {
            this.payNum = payNum;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductState(String productState) {
            this.productState = productState;
        }

        public void setShelfState(String shelfState) {
            this.shelfState = shelfState;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setSuccessTime(int successTime) {
            this.successTime = successTime;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserPhone(String userPhone) {
            this.userPhone = userPhone;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes and numbers are not, so an unset string
            // prints as 'null' inside quotes while an unset number prints 0.
            return "ConditionBean{" +
                    "device='" + device + '\'' +
                    ", ipAddr='" + ipAddr + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", devicesCode='" + devicesCode + '\'' +
                    ", appUserId='" + appUserId + '\'' +
                    ", id='" + id + '\'' +
                    ", orderAmount=" + orderAmount +
                    ", orderInfo='" + orderInfo + '\'' +
                    ", orderType='" + orderType + '\'' +
                    ", payNum='" + payNum + '\'' +
                    ", productId='" + productId + '\'' +
                    ", productName='" + productName + '\'' +
                    ", state='" + state + '\'' +
                    ", userId='" + userId + '\'' +
                    ", userPhone='" + userPhone + '\'' +
                    ", successTime=" + successTime +
                    ", createTime=" + createTime +
                    ", app='" + app + '\'' +
                    ", devicesType='" + devicesType + '\'' +
                    ", origPrice='" + origPrice + '\'' +
                    ", price='" + price + '\'' +
                    ", productState='" + productState + '\'' +
                    ", shelfState='" + shelfState + '\'' +
                    '}';
        }
    }

}
