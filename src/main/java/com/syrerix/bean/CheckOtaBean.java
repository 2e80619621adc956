/*
 * Holds an update-check result: a status code, a message and a DataBean that in turn owns an
 * OtaBean describing one update package, including its target version, download URL, size and
 * SHA-256 digest. Each level only stores and returns what its setters were given, so nothing here
 * is checked, parsed, compared or computed. All three classes implement Serializable, so a whole
 * tree can be written out with Java serialization, as long as the Object-typed fields in OtaBean
 * hold serializable values at runtime; otherwise writing it throws NotSerializableException.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class CheckOtaBean implements Serializable{

    /**
     * An int, so it reads 0 until setCode runs; a missing code and a real 0 look the same.
     */
    private int code;
    /**
     * Stays null until setData is called, so callers must check it before reaching getOta,
     * getUpdateUrl or getVersion.
     */
    private DataBean data;
    private String message;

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
     * updateUrl and version sit beside ota but are separate fields; nothing here keeps them in
     * step with ota's url and targetVersion.
     */
    public static class DataBean implements Serializable{

        /**
         * Null until setOta runs, so getData().getOta().getUrl() can fail at either step.
         */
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
     * Fields typed Object accept any value, so a reader must test with instanceof or cast before
     * using chip, force, rollout or the version bounds.
     */
    public static class OtaBean implements Serializable{

        private String batch;
        private Object chip;
        private Object deviceModel;
        private Object force;
        private Object fromVersionMax;
        private Object fromVersionMin;
        private String jobId;
        /**
         * A primitive int, so it defaults to 0 when never set.
         */
        private int otaCode;
        private Object packageType;
        private Object releaseNote;
        private Object rollout;
        /**
         * Kept only as a String; no code here hashes a downloaded file or compares it with this
         * value.
         */
        private String sha256;
        /**
         * A long, so it can hold sizes past the int limit of 2147483647 bytes, and reads 0 until
         * setSize runs.
         */
        private long size;
        private Object subset;
        private String targetVersion;
        private String url;

        public String getBatch() {
            return batch;
        }

        public Object getChip() {
            return chip;
        }

        public Object getDeviceModel() {
            return deviceModel;
        }

        public Object getForce() {
            return force;
        }

        public Object getFromVersionMax() {
            return fromVersionMax;
        }

        public Object getFromVersionMin() {
            return fromVersionMin;
        }

        public String getJobId() {
            return jobId;
        }

        public int getOtaCode() {
            return otaCode;
        }

        public Object getPackageType() {
            return packageType;
        }

        public Object getReleaseNote() {
            return releaseNote;
        }

        public Object getRollout() {
            return rollout;
        }

        public String getSha256() {
            return sha256;
        }

        public long getSize() {
            return size;
        }

        public Object getSubset() {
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

        public void setChip(Object chip) {
            this.chip = chip;
        }

        public void setDeviceModel(Object deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setForce(Object force) {
            this.force = force;
        }

        public void setFromVersionMax(Object fromVersionMax) {
            this.fromVersionMax = fromVersionMax;
        }

        public void setFromVersionMin(Object fromVersionMin) {
            this.fromVersionMin = fromVersionMin;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public void setOtaCode(int otaCode) {
            this.otaCode = otaCode;
        }

        public void setPackageType(Object packageType) {
            this.packageType = packageType;
        }

        public void setReleaseNote(Object releaseNote) {
            this.releaseNote = releaseNote;
        }

        public void setRollout(Object rollout) {
            this.rollout = rollout;
        }

        public void setSha256(String sha256) {
            this.sha256 = sha256;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setSubset(Object subset) {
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
