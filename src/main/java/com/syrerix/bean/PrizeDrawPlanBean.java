/*
 * Wraps a code, a message and a list of ItemBean entries with getters and setters, and it is not
 * Serializable.
 */
package com.syrerix.bean;

import java.util.List;

public class PrizeDrawPlanBean {
    private int code;
    private String message;
    private List<ItemBean> list;

    public int getCode() {
        return code;
    }

    public List<ItemBean> getList() {
        return list;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setList(List<ItemBean> list) {
        this.list = list;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Declares no fields, so each list entry carries no data of its own.
     */
    public static class ItemBean {
    }
}
