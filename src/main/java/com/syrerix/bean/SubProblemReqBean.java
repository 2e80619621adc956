/*
 * Request body for submitting a problem report: a user id, images packed into one string, and text
 * content. All three start as empty strings, so none is null unless a setter is passed null.
 */
package com.syrerix.bean;

public class SubProblemReqBean {

    /**
     * 用户id
     */
    private String appUserId = "";

    /**
     * 图片问题 字符串拼接
     */
    private String imgs = "";

    /**
     * 内容问题
     */
    private String content = "";

    public SubProblemReqBean(){

    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getContent() {
        return content;
    }

    public String getImgs() {
        return imgs;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgs(String imgs) {
        this.imgs = imgs;
    }
}
