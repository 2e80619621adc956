/*
 * Describes one media item by source, id, time string and type. It has room for an image as Base64
 * text or as a Bitmap, and two flags for choosing it. The constructor sets the four descriptive
 * values; the image data and flags are set afterwards.
 */
package com.syrerix.bean;

import android.graphics.Bitmap;
import java.io.Serializable;

public class DeviceMediaBean implements Serializable {
    private String src;
    private String id;
    private String times;
    private String type;
    private String base64IMG;
    /**
     * Bitmap is not Serializable, so this field is transient. It is skipped when the object is
     * serialized and is null after the object is read back, while base64IMG survives.
     */
    private transient Bitmap bitmap;
    private boolean choose;
    /**
     * False until set, as is choose.
     */
    private boolean canSelected;

    public DeviceMediaBean(String src, String id, String times, String type) {
        this.src = src;
        this.id = id;
        this.times = times;
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getType() {
        return type;
    }

    /** The album sorts a day's media by this: the date and time that the file name gives. */
    public String getDate() {
        return times;
    }

    public String getBase64IMG() {
        return base64IMG;
    }

    public void setBase64IMG(String base64IMG) {
        this.base64IMG = base64IMG;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public boolean isCanSelected() {
        return canSelected;
    }

    public void setCanSelected(boolean canSelected) {
        this.canSelected = canSelected;
    }
}
