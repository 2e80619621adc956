/*
 * Carries a status code and message around a points record with a double point value and an int
 * total.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class PointInfoBean implements Serializable {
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

    public static class DataBean implements Serializable {
        /**
         * Public as well as behind getPoint and setPoint, so code can change it without going
         * through the setter.
         */
        public double point;
        private int totalPoints;

        public double getPoint() {
            return point;
        }

        public void setPoint(double point) {
            this.point = point;
        }

        public int getTotalPoints() {
            return totalPoints;
        }
    }
}
