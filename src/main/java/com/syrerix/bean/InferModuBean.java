/*
 * Carries a status code and message around a data object that names an address, a port and a file
 * name.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class InferModuBean implements Serializable {
    private int code;
    private String message;
    private InferBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public InferBean getData() {
        return data;
    }

    public static class InferBean implements Serializable {
        private String url;
        /**
         * An int, so it reads 0 rather than null when not filled.
         */
        private int urlPort;
        private String fileName;

        public String getUrl() {
            return url;
        }

        public int getUrlPort() {
            return urlPort;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
