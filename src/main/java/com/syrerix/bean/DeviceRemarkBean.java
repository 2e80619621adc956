/*
 * Stores a flat set of device status and settings values as Strings, ints and String arrays. Each
 * value has a getter and a setter that read or write the field directly, with no conversion or
 * checks. The type of each field is fixed: a value held as an int cannot carry text, and a value
 * held as a String is never parsed into a number by this class. Instances are Serializable, so the
 * arrays and strings travel with them.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceRemarkBean implements Serializable {
    private String aiModuDownStat;
    /**
     * The three array fields aiModuSupport, alerTimeSlot and userIds are null until set, and null
     * and an empty array are distinct states here.
     */
    private String[] aiModuSupport;
    private String[] alerTimeSlot;
    private String apStatus;
    private String batteryCharing;
    private String camInvertedDev;
    /**
     * Each int field reads 0 if it was never set, so 0 cannot be told apart from an absent value,
     * whereas each String field defaults to null.
     */
    private int camPixelX;
    private int camPixelY;
    private int cameraState;
    private String chipType;
    private String cloudRecoModu;
    private String cloudStorage;
    private String cloudStorageReco;
    private int devPower;
    private String fixedOptLight;
    private String humanOsd;
    private String inferModuType;
    private String instLed;
    /**
     * Capitalised unlike the other fields, yet getIrLed and setIrLed still expose it as the
     * property irLed, while code that reads fields by name sees IrLed.
     */
    private String IrLed;
    private String irLighting;
    private String ledDisp;
    private String ledEI;
    private String lightGrade;
    private String liveStrInterType;
    private int mirrorFlip;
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
    private String rf433Dev;
    /**
     * Unlike sdCapacity, which is a String, these two are ints that read 0 until set.
     */
    private int SD_blockDisk;
    private int SD_freeDisk;
    private String sdCapacity;
    private int sdCardReco;
    private String sdMoveMode;
    /**
     * The accessors are getSd_State and setSd_State, so the property name derived from them is
     * sd_State.
     */
    private int sd_State;
    /**
     * Because this field name and setTimeZone both begin with set, their accessors become
     * getSetSpkVol/setSetSpkVol and getSetTimeZone/setSetTimeZone.
     */
    private String setSpkVol;
    private String setTimeZone;
    private String sysPowerRun;
    private String tracker;
    private String userId;
    /**
     * userIds and userId are stored separately, and nothing in this class keeps the array and the
     * single value in step.
     */
    private String[] userIds;
    private String vaitualRecoInfo;
    private String version;
    private String viseCam;
    private String wifiName;

    public String getAiModuDownStat() {
        return aiModuDownStat;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements changes this bean's
     * state.
     */
    public String[] getAiModuSupport() {
        return aiModuSupport;
    }

    /**
     * Like getAiModuSupport, this hands the caller the live alerTimeSlot array.
     */
    public String[] getAlerTimeSlot() {
        return alerTimeSlot;
    }

    public String getApStatus() {
        return apStatus;
    }

    public String getBatteryCharing() {
        return batteryCharing;
    }

    public String getCamInvertedDev() {
        return camInvertedDev;
    }

    public int getCamPixelX() {
        return camPixelX;
    }

    public int getCamPixelY() {
        return camPixelY;
    }

    public int getCameraState() {
        return cameraState;
    }

    public String getChipType() {
        return chipType;
    }

    public String getCloudRecoModu() {
        return cloudRecoModu;
    }

    public String getCloudStorage() {
        return cloudStorage;
    }

    public String getCloudStorageReco() {
        return cloudStorageReco;
    }

    public int getDevPower() {
        return devPower;
    }

    public String getFixedOptLight() {
        return fixedOptLight;
    }

    public String getHumanOsd() {
        return humanOsd;
    }

    public String getInferModuType() {
        return inferModuType;
    }

    public String getInstLed() {
        return instLed;
    }

    /**
     * Reads the capitalised IrLed field, and the name after get gives the property irLed.
     */
    public String getIrLed() {
        return IrLed;
    }

    public String getIrLighting() {
        return irLighting;
    }

    public String getLedDisp() {
        return ledDisp;
    }

    public String getLedEI() {
        return ledEI;
    }

    public String getLightGrade() {
        return lightGrade;
    }

    public String getLiveStrInterType() {
        return liveStrInterType;
    }

    public int getMirrorFlip() {
        return mirrorFlip;
    }

    public String getModelDeteSens() {
        return modelDeteSens;
    }

    public String getMotorCruis() {
        return motorCruis;
    }

    public String getMotorSelfVal() {
        return motorSelfVal;
    }

    public String getMoveAlert() {
        return moveAlert;
    }

    public String getMoveGrade() {
        return moveGrade;
    }

    public String getMoveLane() {
        return moveLane;
    }

    public String getPirAlert() {
        return pirAlert;
    }

    public String getPirGrade() {
        return pirGrade;
    }

    public String getPirSysMode() {
        return pirSysMode;
    }

    public String getPriDevice() {
        return priDevice;
    }

    public String getRecoVersion() {
        return recoVersion;
    }

    public String getRf433Dev() {
        return rf433Dev;
    }

    /**
     * Returns the field as stored, and because the getter keeps the upper-case SD prefix, the
     * property name stays SD_blockDisk.
     */
    public int getSD_blockDisk() {
        return SD_blockDisk;
    }

    public int getSD_freeDisk() {
        return SD_freeDisk;
    }

    public String getSdCapacity() {
        return sdCapacity;
    }

    public int getSdCardReco() {
        return sdCardReco;
    }

    public String getSdMoveMode() {
        return sdMoveMode;
    }

    public int getSd_State() {
        return sd_State;
    }

    public String getSetSpkVol() {
        return setSpkVol;
    }

    public String getSetTimeZone() {
        return setTimeZone;
    }

    public String getSysPowerRun() {
        return sysPowerRun;
    }

    public String getTracker() {
        return tracker;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the live array, so a caller that sorts or overwrites entries alters this bean.
     */
    public String[] getUserIds() {
        return userIds;
    }

    public String getVaitualRecoInfo() {
        return vaitualRecoInfo;
    }

    public String getVersion() {
        return version;
    }

    public String getViseCam() {
        return viseCam;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setAiModuDownStat(String aiModuDownStat) {
        this.aiModuDownStat = aiModuDownStat;
    }

    /**
     * Keeps the caller's array reference, so any later change the caller makes to that array shows
     * up through getAiModuSupport.
     */
    public void setAiModuSupport(String[] aiModuSupport) {
        this.aiModuSupport = aiModuSupport;
    }

    /**
     * Stores the reference given, with the same sharing as setAiModuSupport.
     */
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

    public void setCamPixelX(int camPixelX) {
        this.camPixelX = camPixelX;
    }

    public void setCamPixelY(int camPixelY) {
        this.camPixelY = camPixelY;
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

    public void setDevPower(int devPower) {
        this.devPower = devPower;
    }

    public void setFixedOptLight(String fixedOptLight) {
        this.fixedOptLight = fixedOptLight;
    }

    public void setHumanOsd(String humanOsd) {
        this.humanOsd = humanOsd;
    }

    public void setInferModuType(String inferModuType) {
        this.inferModuType = inferModuType;
    }

    public void setInstLed(String instLed) {
        this.instLed = instLed;
    }

    /**
     * The parameter irLed differs in case from the field IrLed, so the plain assignment reaches
     * the field; renaming the parameter to IrLed would make the line assign the parameter to
     * itself and leave the field untouched.
     */
    public void setIrLed(String irLed) {
        IrLed = irLed;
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

    public void setLiveStrInterType(String liveStrInterType) {
        this.liveStrInterType = liveStrInterType;
    }

    public void setMirrorFlip(int mirrorFlip) {
        this.mirrorFlip = mirrorFlip;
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

    public void setRf433Dev(String rf433Dev) {
        this.rf433Dev = rf433Dev;
    }

    /**
     * The parameter has the field's exact name, so this. is required; without it the parameter is
     * assigned to itself and the field stays 0.
     */
    public void setSD_blockDisk(int SD_blockDisk) {
        this.SD_blockDisk = SD_blockDisk;
    }

    public void setSD_freeDisk(int SD_freeDisk) {
        this.SD_freeDisk = SD_freeDisk;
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
     * The parameter shadows sd_State, so this. is what makes the store reach the field.
     */
    public void setSd_State(int sd_State) {
        this.sd_State = sd_State;
    }

    public void setSetSpkVol(String setSpkVol) {
        this.setSpkVol = setSpkVol;
    }

    public void setSetTimeZone(String setTimeZone) {
        this.setTimeZone = setTimeZone;
    }

    public void setSysPowerRun(String sysPowerRun) {
        this.sysPowerRun = sysPowerRun;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Stores the reference given, so passing null clears the ids and getUserIds then returns null.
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

    /**
     * Like every setter in this class, it accepts null or any string without validation.
     */
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
}
