/*
 * Serializable flat holder of device state values, with a nested DataBean for a five-field record
 * of its own; it holds only fields and their getters and setters, most of them String plus a few
 * int and String[]. It is filled through the setters, or through the public data field, and read
 * back through the getters; nothing is validated, converted or copied on the way. No
 * serialVersionUID is declared here or in DataBean, so the runtime derives one from the class
 * shape, and adding, removing or retyping a field stops older serialized forms from loading.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class WebSocketBean implements Serializable {
    /**
     * Starts with a capital letter, unlike the other fields; under the JavaBeans decapitalize rule
     * the accessors getIrLed and setIrLed describe a property named irLed, so tools that go by
     * field name and tools that go by accessor name see different spellings.
     */
    private String IrLed;
    /**
     * The seven int fields here (SD_blockDisk, SD_freeDisk, cameraState, devPower, sdCardReco,
     * sd_State, status) read 0 until set, so 0 cannot be told apart from a value that was never
     * supplied.
     */
    private int SD_blockDisk;
    private int SD_freeDisk;
    private String aiModuDownStat;
    /**
     * The three String[] fields (aiModuSupport, alerTimeSlot, userIds) default to null, not to an
     * empty array, so check for null before taking length.
     */
    private String[] aiModuSupport;
    private String[] alerTimeSlot;
    private String apStatus;
    private String batteryCharing;
    private String camInvertedDev;
    private String camType;
    private int cameraState;
    private String chipType;
    private String cloudRecoModu;
    private String cloudStorage;
    private String cloudStorageReco;
    /**
     * Public as well as reachable through getData and setData, so it can be read or replaced
     * directly; it stays null until assigned.
     */
    public DataBean data;
    private int devPower;
    private String devType;
    private String device;
    private String devicesCode;
    private String devicesName;
    private String fixedOptLight;
    private String humanOsd;
    private String id;
    private String inferModuType;
    private String instLed;
    private String irLighting;
    private String ledDisp;
    private String ledEI;
    private String lightGrade;
    private String modelDeteSens;
    private String motorCruis;
    private String motorSelfVal;
    private String moveAlert;
    private String moveGrade;
    private String moveLane;
    private String pirAlert;
    private String pirGrade;
    private String pirSysMode;
    private String priDevice;
    private String recoVersion;
    private String sdCapacity;
    private int sdCardReco;
    private String sdMoveMode;
    private int sd_State;
    /**
     * The field name itself begins with set, which is why its accessors are getSetSpkVol and
     * setSetSpkVol; setTimeZone follows the same pattern.
     */
    private String setSpkVol;
    private String setTimeZone;
    private int status;
    private String sysPowerRun;
    private String title;
    private String tracker;
    private String userId;
    /**
     * Kept apart from the single userId; setting one leaves the other unchanged.
     */
    private String[] userIds;
    private String vaitualRecoInfo;
    private String version;
    private String viseCam;
    private String wifiName;
    private String wsType;

    /**
     * Static nested, so it exists without an outer instance, and it must be Serializable itself,
     * or default serialization of a WebSocketBean whose data is non-null fails with
     * NotSerializableException.
     */
    public static class DataBean implements Serializable {
        /**
         * Primitive long, so it reads 0 until set.
         */
        private long createTime;
        private String devBatch;
        /**
         * Independent of the outer devicesCode, devicesName and title fields; setting one of a
         * pair does not update the other.
         */
        private String devicesCode;
        private String devicesName;
        private String title;

        public long getCreateTime() {
            return this.createTime;
        }

        public String getDevBatch() {
            return this.devBatch;
        }

        public String getDevicesCode() {
            return this.devicesCode;
        }

        public String getDevicesName() {
            return this.devicesName;
        }

        public String getTitle() {
            return this.title;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setDevBatch(String devBatch) {
            this.devBatch = devBatch;
        }

        public void setDevicesCode(String devicesCode) {
            this.devicesCode = devicesCode;
        }

        public void setDevicesName(String devicesName) {
            this.devicesName = devicesName;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public String getAiModuDownStat() {
        return this.aiModuDownStat;
    }

    /**
     * Returns the stored array itself, so writes into it change this bean's state; getAlerTimeSlot
     * and getUserIds behave the same.
     */
    public String[] getAiModuSupport() {
        return this.aiModuSupport;
    }

    public String[] getAlerTimeSlot() {
        return this.alerTimeSlot;
    }

    public String getApStatus() {
        return this.apStatus;
    }

    public String getBatteryCharing() {
        return this.batteryCharing;
    }

    public String getCamInvertedDev() {
        return this.camInvertedDev;
    }

    public String getCamType() {
        return this.camType;
    }

    public int getCameraState() {
        return this.cameraState;
    }

    public String getChipType() {
        return this.chipType;
    }

    public String getCloudRecoModu() {
        return this.cloudRecoModu;
    }

    public String getCloudStorage() {
        return this.cloudStorage;
    }

    public String getCloudStorageReco() {
        return this.cloudStorageReco;
    }

    /**
     * Returns the same object as the public data field, or null if none was assigned.
     */
    public DataBean getData() {
        return this.data;
    }

    public int getDevPower() {
        return this.devPower;
    }

    public String getDevType() {
        return this.devType;
    }

    public String getDevice() {
        return this.device;
    }

    /**
     * Returns the outer devicesCode, not the one inside data.
     */
    public String getDevicesCode() {
        return this.devicesCode;
    }

    public String getDevicesName() {
        return this.devicesName;
    }

    public String getFixedOptLight() {
        return this.fixedOptLight;
    }

    public String getHumanOsd() {
        return this.humanOsd;
    }

    public String getId() {
        return this.id;
    }

    public String getInferModuType() {
        return this.inferModuType;
    }

    public String getInstLed() {
        return this.instLed;
    }

    public String getIrLed() {
        return this.IrLed;
    }

    public String getIrLighting() {
        return this.irLighting;
    }

    public String getLedDisp() {
        return this.ledDisp;
    }

    public String getLedEI() {
        return this.ledEI;
    }

    public String getLightGrade() {
        return this.lightGrade;
    }

    public String getModelDeteSens() {
        return this.modelDeteSens;
    }

    public String getMotorCruis() {
        return this.motorCruis;
    }

    public String getMotorSelfVal() {
        return this.motorSelfVal;
    }

    public String getMoveAlert() {
        return this.moveAlert;
    }

    public String getMoveGrade() {
        return this.moveGrade;
    }

    public String getMoveLane() {
        return this.moveLane;
    }

    public String getPirAlert() {
        return this.pirAlert;
    }

    public String getPirGrade() {
        return this.pirGrade;
    }

    public String getPirSysMode() {
        return this.pirSysMode;
    }

    public String getPriDevice() {
        return this.priDevice;
    }

    public String getRecoVersion() {
        return this.recoVersion;
    }

    /**
     * SD_blockDisk begins with two capitals, so under the JavaBeans rule the property keeps that
     * case rather than being lowercased; SD_freeDisk works the same way.
     */
    public int getSD_blockDisk() {
        return this.SD_blockDisk;
    }

    public int getSD_freeDisk() {
        return this.SD_freeDisk;
    }

    public String getSdCapacity() {
        return this.sdCapacity;
    }

    public int getSdCardReco() {
        return this.sdCardReco;
    }

    public String getSdMoveMode() {
        return this.sdMoveMode;
    }

    /**
     * Its property name is sd_State, which differs in case from the SD_-prefixed disk properties.
     */
    public int getSd_State() {
        return this.sd_State;
    }

    public String getSetSpkVol() {
        return this.setSpkVol;
    }

    public String getSetTimeZone() {
        return this.setTimeZone;
    }

    public int getStatus() {
        return this.status;
    }

    public String getSysPowerRun() {
        return this.sysPowerRun;
    }

    /**
     * Outer title only; DataBean keeps a title of its own.
     */
    public String getTitle() {
        return this.title;
    }

    public String getTracker() {
        return this.tracker;
    }

    public String getUserId() {
        return this.userId;
    }

    public String[] getUserIds() {
        return this.userIds;
    }

    public String getVaitualRecoInfo() {
        return this.vaitualRecoInfo;
    }

    public String getVersion() {
        return this.version;
    }

    public String getViseCam() {
        return this.viseCam;
    }

    public String getWifiName() {
        return this.wifiName;
    }

    public String getWsType() {
        return this.wsType;
    }

    /**
     * Setters here store values exactly as given, with no null, format or range checks.
     */
    public void setAiModuDownStat(String aiModuDownStat) {
        this.aiModuDownStat = aiModuDownStat;
    }

    /**
     * Keeps the caller's array reference, so later changes the caller makes to that array show
     * through this bean.
     */
    public void setAiModuSupport(String[] aiModuSupport) {
        this.aiModuSupport = aiModuSupport;
    }

    public void setAlerTimeSlot(String[] alerTimeSlot) {
        this.alerTimeSlot = alerTimeSlot;
    }

    public void setApStatus(String apStatus) {
        this.apStatus = apStatus;
    }

    public void setBatteryCharing(String batteryCharing) {
        this.batteryCharing = batteryCharing;
    }

    public void setCamInvertedDev(String camInvertedDev) {
        this.camInvertedDev = camInvertedDev;
    }

    public void setCamType(String camType) {
        this.camType = camType;
    }

    public void setCameraState(int cameraState) {
        this.cameraState = cameraState;
    }

    public void setChipType(String chipType) {
        this.chipType = chipType;
    }

    public void setCloudRecoModu(String cloudRecoModu) {
        this.cloudRecoModu = cloudRecoModu;
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public void setCloudStorageReco(String cloudStorageReco) {
        this.cloudStorageReco = cloudStorageReco;
    }

    /**
     * Writes the same field that is public, so either route replaces the nested record.
     */
    public void setData(DataBean data) {
        this.data = data;
    }

    public void setDevPower(int devPower) {
        this.devPower = devPower;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDevicesCode(String devicesCode) {
        this.devicesCode = devicesCode;
    }

    public void setDevicesName(String devicesName) {
        this.devicesName = devicesName;
    }

    public void setFixedOptLight(String fixedOptLight) {
        this.fixedOptLight = fixedOptLight;
    }

    public void setHumanOsd(String humanOsd) {
        this.humanOsd = humanOsd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInferModuType(String inferModuType) {
        this.inferModuType = inferModuType;
    }

    public void setInstLed(String instLed) {
        this.instLed = instLed;
    }

    /**
     * The lowercase parameter is stored in the capitalized field IrLed.
     */
    public void setIrLed(String irLed) {
        this.IrLed = irLed;
    }

    public void setIrLighting(String irLighting) {
        this.irLighting = irLighting;
    }

    public void setLedDisp(String ledDisp) {
        this.ledDisp = ledDisp;
    }

    public void setLedEI(String ledEI) {
        this.ledEI = ledEI;
    }

    public void setLightGrade(String lightGrade) {
        this.lightGrade = lightGrade;
    }

    public void setModelDeteSens(String modelDeteSens) {
        this.modelDeteSens = modelDeteSens;
    }

    public void setMotorCruis(String motorCruis) {
        this.motorCruis = motorCruis;
    }

    public void setMotorSelfVal(String motorSelfVal) {
        this.motorSelfVal = motorSelfVal;
    }

    public void setMoveAlert(String moveAlert) {
        this.moveAlert = moveAlert;
    }

    public void setMoveGrade(String moveGrade) {
        this.moveGrade = moveGrade;
    }

    public void setMoveLane(String moveLane) {
        this.moveLane = moveLane;
    }

    public void setPirAlert(String pirAlert) {
        this.pirAlert = pirAlert;
    }

    public void setPirGrade(String pirGrade) {
        this.pirGrade = pirGrade;
    }

    public void setPirSysMode(String pirSysMode) {
        this.pirSysMode = pirSysMode;
    }

    public void setPriDevice(String priDevice) {
        this.priDevice = priDevice;
    }

    public void setRecoVersion(String recoVersion) {
        this.recoVersion = recoVersion;
    }

    /**
     * The parameter names drop the SD_ prefix but still assign SD_blockDisk; setSD_freeDisk does
     * the same for SD_freeDisk.
     */
    public void setSD_blockDisk(int blockDisk) {
        this.SD_blockDisk = blockDisk;
    }

    public void setSD_freeDisk(int freeDisk) {
        this.SD_freeDisk = freeDisk;
    }

    public void setSdCapacity(String sdCapacity) {
        this.sdCapacity = sdCapacity;
    }

    public void setSdCardReco(int sdCardReco) {
        this.sdCardReco = sdCardReco;
    }

    public void setSdMoveMode(String sdMoveMode) {
        this.sdMoveMode = sdMoveMode;
    }

    /**
     * Assigns sd_State and keeps any int, including negatives.
     */
    public void setSd_State(int sdState) {
        this.sd_State = sdState;
    }

    /**
     * Setter for the field setSpkVol; its property name is setSpkVol, not spkVol.
     */
    public void setSetSpkVol(String setSpkVol) {
        this.setSpkVol = setSpkVol;
    }

    /**
     * Likewise writes the field setTimeZone, whose property is also named setTimeZone.
     */
    public void setSetTimeZone(String setTimeZone) {
        this.setTimeZone = setTimeZone;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSysPowerRun(String sysPowerRun) {
        this.sysPowerRun = sysPowerRun;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Stores the given array reference as is; passing null makes getUserIds return null.
     */
    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }

    public void setVaitualRecoInfo(String vaitualRecoInfo) {
        this.vaitualRecoInfo = vaitualRecoInfo;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setViseCam(String viseCam) {
        this.viseCam = viseCam;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /**
     * The class defines no equals, hashCode or toString, so two beans holding the same values
     * compare unequal and print in Object's default class-and-hash form.
     */
    public void setWsType(String wsType) {
        this.wsType = wsType;
    }
}
