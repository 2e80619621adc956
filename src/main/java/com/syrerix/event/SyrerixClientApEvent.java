package com.syrerix.event;

/*
 * 新建一个事件类，以供客户端接受
 */
public class SyrerixClientApEvent {
    /**
     * Carries only a code, with no payload field, unlike SyrerixApEvent.
     */
    public int code;
}
