/*
 * Holds one page of message records. The outer reply gives a code and message, and the page gives
 * a next-page flag and the list. Each record has an id, a uuid, a read state, text, a creation
 * time, a title, two type strings and a select flag. Records can change in place only through
 * setIsRead and setSelect.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class MessageRecordBean implements Serializable {
    private int code;
    private String message;
    private RecordBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RecordBean getData() {
        return data;
    }

    public static class RecordBean implements Serializable {
        /**
         * False when not filled, so a page lacking the flag reads as the last one.
         */
        private boolean hasNextPage;
        private List<RecordItemBean> list;

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public List<RecordItemBean> getList() {
            return list;
        }

        public static class RecordItemBean implements Serializable {
            private String id;
            private String uuid;
            /**
             * A string, so marking a record read means setting whatever text callers compare
             * against, not a boolean.
             */
            private String isRead;
            private String content;
            private long createTime;
            private String title;
            private String alertType;
            private String recordType;
            /**
             * False by default, so every loaded record starts unselected.
             */
            private boolean select;

            public String getId() {
                return id;
            }

            public String getUuid() {
                return uuid;
            }

            public String getIsRead() {
                return isRead;
            }

            public void setIsRead(String isRead) {
                this.isRead = isRead;
            }

            public String getContent() {
                return content;
            }

            public long getCreateTime() {
                return createTime;
            }

            public String getTitle() {
                return title;
            }

            public String getAlertType() {
                return alertType;
            }

            public String getRecordType() {
                return recordType;
            }

            public boolean isSelect() {
                return select;
            }

            public void setSelect(boolean select) {
                this.select = select;
            }
        }
    }
}
