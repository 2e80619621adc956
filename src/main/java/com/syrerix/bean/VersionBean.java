/*
 * Holds version information for an app update check: download URL, update text, H5 version,
 * force-upgrade flag, numeric version code and version name. All of these are read and written
 * through plain accessors.
 */
package com.syrerix.bean;

public class VersionBean {

    private String appUrl;
    private String content;

    /**
     * H5版本
     */
    private String h5Version;

    /**
     * 是否要强制更新升级
     */
    private String isForceUpgrade;

    /**
     * 版本号
     */
    private int versionCode;

    /**
     * 版本名字
     */
    private String versionName;

    public String getAppUrl() {
        return appUrl;
    }

    public String getContent() {
        return content;
    }

    public String getH5Version() {
        return h5Version;
    }

    /**
     * The force-upgrade flag is kept as a String, not a boolean, so callers compare its text. Like
     * the other string fields it is null until set, while versionCode starts at 0.
     */
    public String getIsForceUpgrade() {
        return isForceUpgrade;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setH5Version(String h5Version) {
        this.h5Version = h5Version;
    }

    public void setIsForceUpgrade(String isForceUpgrade) {
        this.isForceUpgrade = isForceUpgrade;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
