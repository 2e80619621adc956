/*
 * Holds one page of video file records. The outer reply gives a code and message, the page gives a
 * total count, a next-page flag and the list, and each record gives a uuid, an MP4 file name and
 * address, an upload time and a length. Only getters exist, so the values are set by
 * deserialization or reflection.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class CloudVideoFileRecordBean implements Serializable {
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
        private int total;
        /**
         * False by default, so a page that lacks this flag reads as the last one.
         */
        private boolean hasNextPage;
        private List<VideoFileItemBean> list;

        public int getTotal() {
            return total;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public List<VideoFileItemBean> getList() {
            return list;
        }

        public static class VideoFileItemBean implements Serializable {
            private String uuid;
            private String mp4FileName;
            private String mp4FileUrl;
            private long uploadTime;
            private int videoLong;

            public String getUuid() {
                return uuid;
            }

            public String getMp4FileName() {
                return mp4FileName;
            }

            public String getMp4FileUrl() {
                return mp4FileUrl;
            }

            public long getUploadTime() {
                return uploadTime;
            }

            public int getVideoLong() {
                return videoLong;
            }
        }
    }
}
