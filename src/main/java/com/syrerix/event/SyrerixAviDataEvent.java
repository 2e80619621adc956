/*
 * Event bundling a byte payload with its type, file name and recording duration.
 */
package com.syrerix.event;

public class SyrerixAviDataEvent {

    public int type;

    public byte[] data;

    public String fileName;

    public int aviRecordDuration;
}
