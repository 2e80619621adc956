/*
 * Carries a status code and message around a data object holding a pay URL and an order id.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class LakalaPayResultBean implements Serializable {
    private int code;
    private String message;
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

    /**
     * This setter and the data's setOrderId let a caller build or change the result in place,
     * while code and message stay read-only.
     */
    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {
        private String payUrl;
        private String orderId;

        public String getPayUrl() {
            return payUrl;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }
    }
}
