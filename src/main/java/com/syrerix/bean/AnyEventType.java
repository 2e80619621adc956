/*
 * Bundles a command string, message id, code and payload object into one event. The fields are
 * public and also reachable through getters and setters, so both routes read and change the same
 * state.
 */
package com.syrerix.bean;

/**
 * 消息发送类
 */
public class AnyEventType {

    //每条消息的类型
    public String cmd;
    public int msg_id;
    public int code;
    //消息承载对象
    public Object obj;


    /**
     * This constructor leaves code at 0, so a reader cannot tell "no code given" from an explicit
     * 0.
     */
    public AnyEventType(String cmd, int msg_id, Object objlist) {
        this.cmd = cmd;
        this.msg_id = msg_id;
        obj = objlist;
    }

    public String getCmd() {
        return cmd;
    }

   public int getCode() {
        return code;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public Object getObj() {
        return obj;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public AnyEventType(String cmd, int msg_id, int code, Object objlist) {
        this.cmd = cmd;
        this.msg_id = msg_id;
        this.code = code;
        this.obj = objlist;
    }

    /**
     * This constructor leaves obj null, so consumers calling getObj must allow for a null payload.
     */
    public AnyEventType(String cmd, int msg_id, int code) {
        this.cmd = cmd;
        this.msg_id = msg_id;
        this.code = code;
    }
}
