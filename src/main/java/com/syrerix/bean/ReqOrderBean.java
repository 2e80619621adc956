/*
 * Request body for a paged order query: a page size, a page number and a condition object, each
 * set separately by the caller.
 */
package com.syrerix.bean;

public class ReqOrderBean {

    /**
     * Both paging fields default to 0, not to the 1 and 20 of PageStatusBean, so a request built
     * without setters carries page 0 and size 0.
     */
    private int pageSize;
    private int pageNum;

    private ReqOrderConditionBean condition;

    public ReqOrderConditionBean getCondition() {
        return condition;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setCondition(ReqOrderConditionBean condition) {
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
