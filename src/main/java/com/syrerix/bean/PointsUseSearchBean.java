package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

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

    public static class PointsUseBean implements Serializable {
        private int total;
        private boolean hasNextPage;
        private boolean isLastPage;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public boolean isIsLastPage() {
            return isLastPage;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean implements Serializable {
            private long createTime;
            private String itemId;
            private String itemName;
            private String notes;
            private int point;

            public long getCreateTime() {
                return createTime;
            }

            public String getItemId() {
                return itemId;
            }

            public String getItemName() {
                return itemName;
            }

            public String getNotes() {
                return notes;
            }

            public int getPoint() {
                return point;
            }
        }
    }
}
