/*
 * Tracks the paging and loading state of a list screen: five boolean flags plus a page number and
 * a page size. Every value is read and written through plain accessors, with no checks and no link
 * between fields. The class is Serializable, so a whole state object can be stored or passed
 * along.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class PageStatusBean implements Serializable {

    /**
     * 是否没有更多数据
     */
    private boolean isNoMore = false;
    /**
     * 是否需要加载更多
     */
    private boolean isLoadMore = false;

    /**
     * 是否没有数据
     */
    private boolean isNoData = false;

    /**
     * 是否加载数据中
     */
    private boolean isLoadData = false;

    /**
     * 下拉刷新
     */
    private boolean isRefresh = false;

    //页码
    private int pageNum = 1;

    //每页条数
    private int pageSize = 20;

    /**
     * Page numbers start at 1 by default. setPageNum stores any int unchanged, including 0 or
     * negatives, so callers advance and reset the page themselves.
     */
    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isLoadData() {
        return isLoadData;
    }

    public boolean isLoadMore() {
        return isLoadMore;
    }

    public boolean isNoData() {
        return isNoData;
    }

    public boolean isNoMore() {
        return isNoMore;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    /**
     * The setters drop the is prefix, so as bean properties the flags are loadData, loadMore,
     * noData, noMore and refresh. No setter changes any flag but its own.
     */
    public void setLoadData(boolean loadData) {
        isLoadData = loadData;
    }

    public void setLoadMore(boolean loadMore) {
        isLoadMore = loadMore;
    }

    public void setNoData(boolean noData) {
        isNoData = noData;
    }

    public void setNoMore(boolean noMore) {
        isNoMore = noMore;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    @Override
    public String toString() {
        return "PageStatusBean{" +
                "isNoMore=" + isNoMore +
                ", isLoadMore=" + isLoadMore +
                ", isNoData=" + isNoData +
                ", isLoadData=" + isLoadData +
                ", isRefresh=" + isRefresh +
                ", pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                '}';
    }
}
