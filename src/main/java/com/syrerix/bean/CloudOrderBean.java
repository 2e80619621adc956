/*
 * Holds one page of orders. The outer reply has a status code, a message and the page. The page
 * has a total, its page number, two paging flags and the order records. Fields are private, and
 * only the records have setters, so the other values are set by deserialization or reflection.
 * Every nested type is also Serializable, which the outer object needs if it is written with Java
 * serialization.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class CloudOrderBean implements Serializable {
    private int code;
    private String message;
    /**
     * Stays null unless filled, so callers check it before calling getList.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private int total;
        private int pageNum;
        private boolean hasNextPage;
        private boolean isLastPage;
        private List<ListItemBean> list;

        public int getTotal() {
            return total;
        }

        public int getPageNum() {
            return pageNum;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public boolean isIsLastPage() {
            return isLastPage;
        }

        /**
         * Returns the stored List object itself, not a copy, so changes a caller makes to it are
         * seen by every other holder of this page.
         */
        public List<ListItemBean> getList() {
            return list;
        }

        /**
         * One order record. Only state, productName and countdown have setters, so those three can
         * be changed in place after loading. Every other field keeps the value it was loaded with.
         */
        public static class ListItemBean implements Serializable {
            private String id;
            private String state;
            private String devicesCode;
            private String devicesId;
            private String productId;
            private String productInfo;
            private String isSub;
            private String language;
            private String productName;
            private String orderAmount;
            private String orderAmountUsd;
            private String orderType;
            /**
             * A long, unlike the string fields around it, so it reads 0 rather than null when it
             * was never filled.
             */
            private long createTime;
            private String countdown;

            public String getId() {
                return id;
            }

            public String getState() {
                return state;
            }

            public void setState(String state) {
                this.state = state;
            }

            public String getDevicesCode() {
                return devicesCode;
            }

            public String getDevicesId() {
                return devicesId;
            }

            public String getProductId() {
                return productId;
            }

            public String getProductInfo() {
                return productInfo;
            }

            public String getIsSub() {
                return isSub;
            }

            public String getLanguage() {
                return language;
            }

            public String getProductName() {
                return productName;
            }

            public void setProductName(String productName) {
                this.productName = productName;
            }

            public String getOrderAmount() {
                return orderAmount;
            }

            public String getOrderAmountUsd() {
                return orderAmountUsd;
            }

            public String getOrderType() {
                return orderType;
            }

            public long getCreateTime() {
                return createTime;
            }

            public String getCountdown() {
                return countdown;
            }

            public void setCountdown(String countdown) {
                this.countdown = countdown;
            }
        }
    }
}
