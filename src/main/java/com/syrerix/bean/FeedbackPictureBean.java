/*
 * Holds one picture as a File, a URL string or a Uri, together with a layout type string.
 */
package com.syrerix.bean;

import android.net.Uri;
import java.io.File;
import java.io.Serializable;

public class FeedbackPictureBean implements Serializable {
    private File file;
    private String layoutType;
    private String picUrl;
    /**
     * Uri is not Serializable, so this field is transient and is null after the object is read
     * back; the File field, which is Serializable, is kept.
     */
    private transient Uri picUri;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPicUri(Uri picUri) {
        this.picUri = picUri;
    }
}
