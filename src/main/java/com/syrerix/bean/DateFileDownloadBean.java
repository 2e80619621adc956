/*
 * Groups files under a time value: each group holds its time string and a list of files, and each
 * file carries a name, a number and two flags for picking. Unlike most types here, every field has
 * a setter, so groups can be built and changed in place.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DateFileDownloadBean implements Serializable {
    private String time;
    private List<FileDownloadBean> fileList;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<FileDownloadBean> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileDownloadBean> fileList) {
        this.fileList = fileList;
    }

    public static class FileDownloadBean implements Serializable {
        private String fileName;
        private int num;
        /**
         * False by default, so a new file starts unpicked.
         */
        private boolean selected;
        // a file can be picked until a download takes it
        private boolean clickable = true;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isClickable() {
            return clickable;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }
    }
}
