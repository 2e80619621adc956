/*
 * Holds a device list with a status code and message; each DeviceDataBean stores one device's
 * identity, state, camera and light settings, plus a ServerInfoBean with connection details and a
 * ReadNumBean with an alert count. Many on/off states are kept as Strings or ints rather than
 * booleans, so callers must know which encoding a field uses. The data list is public, and the
 * nested objects stay null until their setters run. Every class implements Serializable with no
 * transient fields, so serializing a device also writes out its server host, ports, uid and
 * password strings.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DeviceListBean implements Serializable {

    private int code;
    private String message;
    /**
     * Public, so it can be set directly without setData; null until assigned.
     */
    public List<DeviceDataBean> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DeviceDataBean> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(List<DeviceDataBean> data) {
        this.data = data;
    }

    /**
     * Every field reads null, 0 or false until its setter runs; there are no declared initial
     * values here.
     */
    public static class DeviceDataBean implements Serializable {

        private String adChannelId;
        /**
         * A plain int with no range check; nothing here limits it to a percentage.
         */
        private int battery;
        private String bindTime;
        /**
         * camPixelX and camPixelY are independent ints defaulting to 0, so a width or height of 0
         * means never set.
         */
        private int camPixelX;
        private int camPixelY;
        private String createTime;
        /**
         * Kept as a String; whether a device counts as deleted depends on how callers read this
         * text.
         */
        private String deleteFlag;
        private String devicesBatch;
        private String devicesCode;
        private String devicesImg;
        private String devicesIp;
        private String devicesManageId;
        private String devicesName;
        private String devicesStates;
        private String devicesType;
        private String fixedOptLight;
        private String id;
        private int interStatus;
        private int irLed;
        /**
         * A String, not a boolean, so online checks must compare against the text the sender uses.
         */
        private String isOnline;
        /**
         * Its accessors keep the underscores: isIs_rf433_exist and setIs_rf433_exist.
         */
        private boolean is_rf433_exist;
        /**
         * Stored as text; nothing here parses it into a time.
         */
        private String lastConnTime;
        private int ledEI;
        private String lightGrade;
        private String liveStrInterType;
        /**
         * Kept as a String; no parsing into a number happens here.
         */
        private String lon;
        private int mirrorFlip;
        private int motorStatus;
        private int moveAlert;
        private int moveGrade;
        private String remark;
        private int sdDevStatus;
        /**
         * Null until setServerInfo runs, so getServerInfo().getHost() needs a null check.
         */
        private ServerInfoBean serverInfo;
        private String serverType;
        /**
         * A boolean, unlike most flags here, so it reads false by default.
         */
        private boolean showBottomTab;
        private int speedGrade;
        /**
         * Null until setUnReadNum runs; reading getUnReadNum().getAlert() on a device without it
         * throws NullPointerException.
         */
        private ReadNumBean unReadNum;
        private String vaitualRecoInfo;
        private String viseCam;

        public String getAdChannelId() {
            return adChannelId;
        }

        public int getBattery() {
            return battery;
        }

        public String getBindTime() {
            return bindTime;
        }

        public int getCamPixelX() {
            return camPixelX;
        }

        public int getCamPixelY() {
            return camPixelY;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDeleteFlag() {
            return deleteFlag;
        }

        public String getDevicesBatch() {
            return devicesBatch;
        }

        public String getDevicesCode() {
            return devicesCode;
        }

        public String getDevicesImg() {
            return devicesImg;
        }

        public String getDevicesIp() {
            return devicesIp;
        }

        public String getDevicesManageId() {
            return devicesManageId;
        }

        public String getDevicesName() {
            return devicesName;
        }

        public String getDevicesStates() {
            return devicesStates;
        }

        public String getDevicesType() {
            return devicesType;
        }

        public String getFixedOptLight() {
            return fixedOptLight;
        }

        public String getId() {
            return id;
        }

        public int getInterStatus() {
            return interStatus;
        }

        public int getIrLed() {
            return irLed;
        }

        public String getIsOnline() {
            return isOnline;
        }

        public boolean isIs_rf433_exist() {
            return is_rf433_exist;
        }

        public String getLastConnTime() {
            return lastConnTime;
        }

        public int getLedEI() {
            return ledEI;
        }

        public String getLightGrade() {
            return lightGrade;
        }

        public String getLiveStrInterType() {
            return liveStrInterType;
        }

        public String getLon() {
            return lon;
        }

        public int getMirrorFlip() {
            return mirrorFlip;
        }

        public int getMotorStatus() {
            return motorStatus;
        }

        public int getMoveAlert() {
            return moveAlert;
        }

        public int getMoveGrade() {
            return moveGrade;
        }

        public String getRemark() {
            return remark;
        }

        public int getSdDevStatus() {
            return sdDevStatus;
        }

        /**
         * Returns the same object passed to setServerInfo; changes made through it are seen by
         * every holder of that reference.
         */
        public ServerInfoBean getServerInfo() {
            return serverInfo;
        }

        public String getServerType() {
            return serverType;
        }

        public boolean isShowBottomTab() {
            return showBottomTab;
        }

        public int getSpeedGrade() {
            return speedGrade;
        }

        public ReadNumBean getUnReadNum() {
            return unReadNum;
        }

        public String getVaitualRecoInfo() {
            return vaitualRecoInfo;
        }

        public String getViseCam() {
            return viseCam;
        }

        public void setAdChannelId(String adChannelId) {
            this.adChannelId = adChannelId;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public void setBindTime(String bindTime) {
            this.bindTime = bindTime;
        }

        public void setCamPixelX(int camPixelX) {
            this.camPixelX = camPixelX;
        }

        public void setCamPixelY(int camPixelY) {
            this.camPixelY = camPixelY;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDeleteFlag(String deleteFlag) {
            this.deleteFlag = deleteFlag;
        }

        public void setDevicesBatch(String devicesBatch) {
            this.devicesBatch = devicesBatch;
        }

        public void setDevicesCode(String devicesCode) {
            this.devicesCode = devicesCode;
        }

        public void setDevicesImg(String devicesImg) {
            this.devicesImg = devicesImg;
        }

        public void setDevicesIp(String devicesIp) {
            this.devicesIp = devicesIp;
        }

        public void setDevicesManageId(String devicesManageId) {
            this.devicesManageId = devicesManageId;
        }

        public void setDevicesName(String devicesName) {
            this.devicesName = devicesName;
        }

        public void setDevicesStates(String devicesStates) {
            this.devicesStates = devicesStates;
        }

        public void setDevicesType(String devicesType) {
            this.devicesType = devicesType;
        }

        public void setFixedOptLight(String fixedOptLight) {
            this.fixedOptLight = fixedOptLight;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setInterStatus(int interStatus) {
            this.interStatus = interStatus;
        }

        public void setIrLed(int irLed) {
            this.irLed = irLed;
        }

        public void setIsOnline(String isOnline) {
            this.isOnline = isOnline;
        }

        public void setIs_rf433_exist(boolean is_rf433_exist) {
            this.is_rf433_exist = is_rf433_exist;
        }

        public void setLastConnTime(String lastConnTime) {
            this.lastConnTime = lastConnTime;
        }

        public void setLedEI(int ledEI) {
            this.ledEI = ledEI;
        }

        public void setLightGrade(String lightGrade) {
            this.lightGrade = lightGrade;
        }

        public void setLiveStrInterType(String liveStrInterType) {
            this.liveStrInterType = liveStrInterType;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public void setMirrorFlip(int mirrorFlip) {
            this.mirrorFlip = mirrorFlip;
        }

        public void setMotorStatus(int motorStatus) {
            this.motorStatus = motorStatus;
        }

        public void setMoveAlert(int moveAlert) {
            this.moveAlert = moveAlert;
        }

        public void setMoveGrade(int moveGrade) {
            this.moveGrade = moveGrade;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setSdDevStatus(int sdDevStatus) {
            this.sdDevStatus = sdDevStatus;
        }

        public void setServerInfo(ServerInfoBean serverInfo) {
            this.serverInfo = serverInfo;
        }

        public void setServerType(String serverType) {
            this.serverType = serverType;
        }

        public void setShowBottomTab(boolean showBottomTab) {
            this.showBottomTab = showBottomTab;
        }

        public void setSpeedGrade(int speedGrade) {
            this.speedGrade = speedGrade;
        }

        public void setUnReadNum(ReadNumBean unReadNum) {
            this.unReadNum = unReadNum;
        }

        public void setVaitualRecoInfo(String vaitualRecoInfo) {
            this.vaitualRecoInfo = vaitualRecoInfo;
        }

        public void setViseCam(String viseCam) {
            this.viseCam = viseCam;
        }

        /**
         * Stores a host and a domain side by side with two ports; nothing here chooses between
         * host and domain or checks that a port is in range.
         */
        public static class ServerInfoBean implements Serializable {

            private String domain;
            private String host;
            /**
             * managePort and tcpPort are ints, so both read 0 until set.
             */
            private int managePort;
            /**
             * pwd and tarPwd are ordinary String fields, so they are kept in memory and included
             * in serialization like any other field.
             */
            private String pwd;
            private String tarPwd;
            private int tcpPort;
            private String uid;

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

            public int getTcpPort() {
                return tcpPort;
            }

            public String getUid() {
                return uid;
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

            public void setTcpPort(int tcpPort) {
                this.tcpPort = tcpPort;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }
        }

        /**
         * Holds a single alert count that reads 0 until setAlert runs; no other unread counters
         * exist on this class.
         */
        public static class ReadNumBean implements Serializable {

            private int alert;

            public int getAlert() {
                return alert;
            }

            public void setAlert(int alert) {
                this.alert = alert;
            }
        }
    }
}
