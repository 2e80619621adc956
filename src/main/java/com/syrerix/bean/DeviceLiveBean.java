/*
 * Holds a result made of an integer code, a message and a nested DeviceDataBean of
 * connection-related strings and two integer ports, with plain getters and setters and no other
 * logic. Both levels are Serializable, so a whole instance, including its data, can go through
 * Java serialization.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceLiveBean implements Serializable {
    private int code;
    private String message;
    /**
     * Public as well as reachable through getData/setData, so code can write it directly and
     * bypass the setter; it is null until set.
     */
    public DeviceDataBean data;

    public int getCode() {
        return code;
    }

    public DeviceDataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DeviceDataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A different type from the DeviceDataBean nested in DeviceVersionBean, despite the shared
     * simple name, so qualify it as DeviceLiveBean.DeviceDataBean when both are in scope. It must
     * stay Serializable, or serializing a DeviceLiveBean whose data is set fails with
     * NotSerializableException.
     */
    public static class DeviceDataBean implements Serializable {
        private String uid;
        private String tarPwd;
        private String pwd;
        private String target;
        private String conId;
        private String token;
        private String host;
        private String domain;
        /**
         * Both ports are primitive ints, so an unset port reads 0 and cannot be told apart from an
         * explicit 0, while each String field here is null until set.
         */
        private int managePort;
        private int tcpPort;

        public String getConId() {
            return conId;
        }

        public String getDomain() {
            return domain;
        }

        public String getHost() {
            return host;
        }

        public int getManagePort() {
            return managePort;
        }

        public String getPwd() {
            return pwd;
        }

        public String getTarPwd() {
            return tarPwd;
        }

        public String getTarget() {
            return target;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public String getToken() {
            return token;
        }

        public String getUid() {
            return uid;
        }

        public void setConId(String conId) {
            this.conId = conId;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setManagePort(int managePort) {
            this.managePort = managePort;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setTarPwd(String tarPwd) {
            this.tarPwd = tarPwd;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
