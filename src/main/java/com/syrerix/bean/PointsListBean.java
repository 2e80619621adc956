/*
 * Models a list of points entries grouped under one creation date, with each entry held as a
 * nested PointsListItemBean. Both classes are Serializable plain holders. The outer one keeps the
 * list reference that setList stores and that getList hands back directly.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class PointsListBean implements Serializable {

    private String createDate = "";

    private List<PointsListItemBean> list;

    public String getCreateDate() {
        return createDate;
    }

    /**
     * Returns null until setList is called, because the list field has no initializer, unlike
     * createDate, which starts as an empty string.
     */
    public List<PointsListItemBean> getList() {
        return list;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setList(List<PointsListItemBean> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // The list part is built by the list's own toString, which calls each item's toString, so
        // entries appear as ItemBean{...}. An unset list prints as null.
        return "PointsListBean{" +
                "createDate='" + createDate + '\'' +
                ", list=" + list +
                '}';
    }

    /**
     * One points entry. Its string fields start empty and points and timestamp start at 0, so an
     * item built without setters reads and prints as blanks and zeros rather than nulls.
     */
    public static class PointsListItemBean implements Serializable {

        private long timestamp;

        private String createTime = "";

        private int points = 0;

        private String notes = "";

        private String itemName = "";

        private String itemId = "";

        public String getCreateTime() {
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

        public int getPoints() {
            return points;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "ItemBean{" +
                    "timestamp=" + timestamp +
                    ", createTime='" + createTime + '\'' +
                    ", points=" + points +
                    ", notes='" + notes + '\'' +
                    ", itemName='" + itemName + '\'' +
                    ", itemId='" + itemId + '\'' +
                    '}';
        }

    }
}
