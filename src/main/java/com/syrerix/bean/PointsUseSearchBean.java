package com.syrerix.bean;

import java.io.Serializable;

/**
 * One page of the points spent; its records have the same fields as those of the points gained.
 */
public class PointsUseSearchBean implements Serializable {
    private int code;
    private String message;
    private PointsUseBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PointsUseBean getData() {
        return data;
    }

    public static class PointsUseBean extends PointsGainsSearchBean.PointsGainsBean {
    }
}
