/*
 * Reports download progress as a finished flag plus a list of per-file FileDownloadMsgBean
 * entries. Each entry carries a file name, an output name, a size, kbs, progress, status, reason,
 * title and channel. Getters and setters are the only behaviour, and the list is held by reference
 * and is null until set.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class FileDownloadProgressBean implements Serializable {
    private boolean finished;//false=还没传输完，true=传输完了
    public List<FileDownloadMsgBean> data;

    public List<FileDownloadMsgBean> getData() {
        return data;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setData(List<FileDownloadMsgBean> data) {
        this.data = data;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * A new entry starts with status 1, channel -1, and zero for size, kbs and progress. These
     * initialisers run only at construction, so any setter call replaces them.
     */
    public static class FileDownloadMsgBean implements Serializable {
        private int status = 1;
        private String fileName;
        private String outputName;
        /**
         * Stored as a long, so values above 2,147,483,647 fit, unlike the int fields kbs and
         * progress.
         */
        private long fileSize = 0L;
        private int kbs = 0;
        private int progress = 0;
        private String reason;
        private String title;
        /**
         * Starts at -1 rather than 0, so an entry whose channel was never set can be told apart
         * from channel 0.
         */
        private int channel = -1;

        public int getChannel() {
            return channel;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getKbs() {
            return kbs;
        }

        public String getOutputName() {
            return outputName;
        }

        public int getProgress() {
            return progress;
        }

        public String getReason() {
            return reason;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setKbs(int kbs) {
            this.kbs = kbs;
        }

        public void setOutputName(String outputName) {
            this.outputName = outputName;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
