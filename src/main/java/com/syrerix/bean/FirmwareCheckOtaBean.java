/*
 * Holds an OTA check result: an integer code and a message wrapping a DataBean, which carries an
 * update URL, a version and an OtaBean with the package details. The layers are nested static
 * Serializable classes linked only by references. Each level can therefore be null independently,
 * and a reader should check data and then ota before using them. Unlike DeviceLiveBean and
 * DeviceVersionBean, data here is private and reachable only through getData/setData.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class FirmwareCheckOtaBean implements Serializable {

    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * updateUrl and version sit beside ota, and this class does not tie them to ota.url or
     * ota.targetVersion, so the values may differ.
     */
    public static class DataBean implements Serializable {
        private OtaBean ota;
        private String updateUrl;
        private String version;

        public OtaBean getOta() {
            return ota;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        public String getVersion() {
            return version;
        }

        public void setOta(OtaBean ota) {
            this.ota = ota;
        }

        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * Its numeric and flag fields use boxed types, so each one is null when absent rather than 0
     * or false.
     */
    public static class OtaBean implements Serializable {
        private String jobId;
        private String batch;
        /**
         * otaCode, size and force are Integer, Long and Boolean. Unboxing one of them while it is
         * null, as in if (ota.getForce()), throws NullPointerException, so compare against null or
         * use Boolean.TRUE.equals first.
         */
        private Integer otaCode;
        private String packageType;
        /**
         * Kept as a plain string, and nothing in this class checks its format or compares it with
         * downloaded data.
         */
        private String url;
        private String sha256;
        private Long size;
        private String targetVersion;
        private String releaseNote;
        private String deviceModel;
        /**
         * Both bounds are Strings, and this class does no parsing or comparison of them.
         */
        private String fromVersionMin;
        private String fromVersionMax;
        private String chip;
        private Boolean force;
        /**
         * Typed as Object, so it accepts any value, and callers must test its runtime type before
         * casting.
         */
        private Object rollout;
        private String subset;

        public String getBatch() {
            return batch;
        }

        public String getChip() {
            return chip;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public Boolean getForce() {
            return force;
        }

        public String getFromVersionMax() {
            return fromVersionMax;
        }

        public String getFromVersionMin() {
            return fromVersionMin;
        }

        public String getJobId() {
            return jobId;
        }

        public Integer getOtaCode() {
            return otaCode;
        }

        public String getPackageType() {
            return packageType;
        }

        public String getReleaseNote() {
            return releaseNote;
        }

        public Object getRollout() {
            return rollout;
        }

        public String getSha256() {
            return sha256;
        }

        /**
         * Returns a Long that may be null, and auto-unboxing it into a long throws when it is.
         */
        public Long getSize() {
            return size;
        }

        public String getSubset() {
            return subset;
        }

        public String getTargetVersion() {
            return targetVersion;
        }

        public String getUrl() {
            return url;
        }

        public void setBatch(String batch) {
            this.batch = batch;
        }

        public void setChip(String chip) {
            this.chip = chip;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setForce(Boolean force) {
            this.force = force;
        }

        public void setFromVersionMax(String fromVersionMax) {
            this.fromVersionMax = fromVersionMax;
        }

        public void setFromVersionMin(String fromVersionMin) {
            this.fromVersionMin = fromVersionMin;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public void setOtaCode(Integer otaCode) {
            this.otaCode = otaCode;
        }

        public void setPackageType(String packageType) {
            this.packageType = packageType;
        }

        public void setReleaseNote(String releaseNote) {
            this.releaseNote = releaseNote;
        }

        public void setRollout(Object rollout) {
            this.rollout = rollout;
        }

        public void setSha256(String sha256) {
            this.sha256 = sha256;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public void setSubset(String subset) {
            this.subset = subset;
        }

        public void setTargetVersion(String targetVersion) {
            this.targetVersion = targetVersion;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
