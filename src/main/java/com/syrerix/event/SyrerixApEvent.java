/*
 * Event with an integer code and an untyped payload; -1 signals an error.
 */
package com.syrerix.event;

public class SyrerixApEvent {

    public int code;

    public static final int CODE_ERROR = -1;

    public Object obj;

}
