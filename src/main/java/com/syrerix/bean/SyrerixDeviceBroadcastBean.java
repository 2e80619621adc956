/*
 * Fastjson-bound bean for a device broadcast, carrying the device's name, model and id.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SyrerixDeviceBroadcastBean implements Serializable {
    private static final long serialVersionUID = 1L;
    @JSONField(name = "devName")
    public String devName;
    @JSONField(name = "devModel")
    public String devModel;
    @JSONField(name = "devId")
    public String devId;

    @Override
    public String toString() {
        // Builds a labelled one-line form; null fields print as the text null.
        return "广播bean{" +
                "devId='" + devId +
                "', devName='" + devName + '\'' +
                ", devModel='" + devModel + '\'' +
                '}';
    }
}
