/*
 * Plain serializable holder for one SD card video file's name and total byte size.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class SyrerixSdcardAviInfoBean implements Serializable {

    private static final long serialVersionUID = 0X01;
    // 视频文件的总字节大小
    public int fileSize;
    // 文件名
    public String fileName;
}
