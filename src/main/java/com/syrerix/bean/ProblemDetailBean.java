/*
 * Carries a status code and message around one detail object with a title and a content string,
 * both null when not filled.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class ProblemDetailBean implements Serializable {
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
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
