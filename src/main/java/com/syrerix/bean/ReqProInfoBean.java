/*
 * Request body for a paged product-info query, shaped like ReqOrderBean but with a
 * ReqProInfoConditionBean as its condition.
 */
package com.syrerix.bean;

public class ReqProInfoBean {

    private int pageSize;
    private int pageNum;

    /**
     * Stays null until setCondition is called, and toString then prints condition=null. Page size
     * and page number both default to 0.
     */
    private ReqProInfoConditionBean condition;

    public ReqProInfoConditionBean getCondition() {
        return condition;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setCondition(ReqProInfoConditionBean condition) {
        this.condition = condition;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        return "ResProductInfoBean{" +
                "condition=" + condition +
                ", pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                '}';
    }
}
