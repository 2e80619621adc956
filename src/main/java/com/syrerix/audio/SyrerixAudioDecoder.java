/*
 * Abstract decoder contract: subclasses implement open, close and pushData, and the shared client
 * reference is supplied afterwards through setClientReference.
 */
package com.syrerix.audio;

import com.syrerix.net.SyrerixClient;

/**
 * 音频解码基类
 *
 */
public abstract class SyrerixAudioDecoder {

    /**
     * Stays null until setClientReference runs, so subclasses check it before use.
     */
    protected SyrerixClient clientRef;

    public abstract void open();

    public abstract void close();

    public abstract void pushData(byte[] data);

    /**
     * 设置NaxclowClient引用，用于处理音频录制等操作
     *
     * @param client SyrerixClient对象
     */
    public void setClientReference(SyrerixClient client) {
        this.clientRef = client;
    }
}
