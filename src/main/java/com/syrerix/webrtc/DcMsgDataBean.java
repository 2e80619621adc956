/*
 * Carries one data payload as a flat set of optional settings and results. Each value is a public
 * field with a matching getter and setter, and grouped values sit in nested static bean classes.
 * No method computes anything: every accessor reads or writes exactly one field, so an instance's
 * state is just its fields. Public field access and the accessors touch the same storage. Unset
 * fields keep Java defaults (0, false or null), so a reader cannot tell an unset int from a value
 * of 0. The outer class and every nested class implement Serializable, so a whole instance graph
 * can go through Java serialization as long as each List it holds is a serializable
 * implementation.
 */
package com.syrerix.webrtc;

import java.io.Serializable;
import java.util.List;

/**
 * Every field of this class except type is public and also has accessors, so code may use either
 * form with the same effect.
 */
public class DcMsgDataBean implements Serializable {

    /**
     * Null until assigned. A fresh FileMediaBean placed here starts with mediaId 0, path null,
     * size 0 and success false, because its setters are the only way those change.
     */
    public FileMediaBean file_mediaId;


    /**
     * Private with no public twin, so getType and setType are the only way in or out; it reads 0
     * if never set.
     */
    private int type;
    public boolean sys_led;
    public WifiInfoBean wifi_info;
    public WifiModBean wifi_mod;
    /**
     * sys_af and the other plain int settings accept any int. No setter checks them against the
     * array of the same name in a dp_list entry.
     */
    public int sys_af;
    public int sys_tone_lang;
    public boolean sys_reboot;
    public int sys_spk_vol;
    public int live_quality;
    public int record_quality;
    public int record_mode;
    /**
     * Each element is a DcMsgDataListBean whose eleven int arrays share names with eleven int
     * fields of this class. The list is stored and returned by reference, so edits through
     * getDp_list show up here.
     */
    public List<DcMsgDataListBean> dp_list; // 只读属性：每个设备类型支持的属性集合
    public RoiInfoBean roi_info;
    public MotorPositionBean motor_position;
    public int light_mode;
    public int motor_move;
    public int motor_mode;
    /**
     * Boolean flags like this one use is-prefixed getters, the JavaBeans form for primitive
     * boolean, so introspection reports each under the name after the prefix.
     */
    public boolean alarm_state;
    public boolean alarm_person;
    public boolean alarm_led;
    public int alarm_tone;
    public boolean record_person;
    public boolean record_audio;
    public boolean time_osd_en;
    public boolean flip;
    public boolean hd_osd_en;
    public int motor_speed;
    public boolean motor_reset;
    /**
     * Shares the ReplayImgBean type with file_imgBase64, so any field added to that nested class
     * appears on both.
     */
    public ReplayImgBean replay_img;
    public int replay_rate;
    public ReplayIdsBean replay_idx;
    public boolean replay_pause;
    /**
     * Shares ReplayTimeBean with the replay field below; the two are separate references and may
     * point to different instances or the same one.
     */
    public ReplayTimeBean replay_time;
    public boolean motor_trackEn;
    public int motor_trackMode;
    public int play_src;
    public ReplayTimeBean replay;
    public ReplayListBean replay_vlist;
    /**
     * alarm_coverage and alarm_area both hold AlarmCoverageBean, so a change to that nested class
     * alters both payloads alike.
     */
    public AlarmCoverageBean alarm_coverage;
    public AlarmCoverageBean alarm_area;
    /**
     * sys_pwd_login, sys_pwd_set and sys_pwd_cancel all hold SysPwdBean. If one instance is
     * assigned to two of them, a change through either is seen by both, since only the reference
     * is stored.
     */
    public SysPwdBean sys_pwd_login;
    public SysPwdBean sys_pwd_set;
    /**
     * A plain boolean rather than a SysPwdBean, so it carries no password text or success flag of
     * its own.
     */
    public boolean sys_pwd_isSetting;
    public SysPwdBean sys_pwd_cancel;
    public SysInfoBean sys_info;
    public int alarm_sen;
    /**
     * Null until assigned; the SdInfoBean fields inside are not derived from one another.
     */
    public SdInfoBean sd_info;
    public int alarm_push_interval;
    /**
     * file_download and file_mediaId both use FileMediaBean, including its size field.
     */
    public FileMediaBean file_download;
    public ReplayImgBean file_imgBase64;
    /**
     * The only long field of the outer class, so it can hold values above 2,147,483,647 that the
     * int fields cannot.
     */
    public long sys_timesync;
    /**
     * A String, so it is null rather than empty when never set.
     */
    public String sys_tz;
    /**
     * Stored and returned as the caller's own list; a null here means the value was never set,
     * which is not the same as an empty list.
     */
    public List<WifiScanListBean> wifi_scan_list;


    /**
     * From here on, each getter returns its field as is, with no copy, and each setter assigns
     * with no check or side effect, null included.
     */
    public AlarmCoverageBean getAlarm_coverage() {
        return alarm_coverage;
    }

    public void setAlarm_coverage(AlarmCoverageBean alarm_coverage) {
        this.alarm_coverage = alarm_coverage;
    }

    public int getAlarm_push_interval() {
        return alarm_push_interval;
    }

    public void setAlarm_push_interval(int alarm_push_interval) {
        this.alarm_push_interval = alarm_push_interval;
    }

    public int getSys_af() {
        return sys_af;
    }

    public void setSys_af(int sys_af) {
        this.sys_af = sys_af;
    }

    public int getSys_tone_lang() {
        return sys_tone_lang;
    }

    public void setSys_tone_lang(int sys_tone_lang) {
        this.sys_tone_lang = sys_tone_lang;
    }

    public boolean isSys_reboot() {
        return sys_reboot;
    }

    public void setSys_reboot(boolean sys_reboot) {
        this.sys_reboot = sys_reboot;
    }

    public int getSys_spk_vol() {
        return sys_spk_vol;
    }

    public void setSys_spk_vol(int sys_spk_vol) {
        this.sys_spk_vol = sys_spk_vol;
    }

    public int getLive_quality() {
        return live_quality;
    }

    public void setLive_quality(int live_quality) {
        this.live_quality = live_quality;
    }

    public int getRecord_quality() {
        return record_quality;
    }

    public void setRecord_quality(int record_quality) {
        this.record_quality = record_quality;
    }

    public int getRecord_mode() {
        return record_mode;
    }

    public void setRecord_mode(int record_mode) {
        this.record_mode = record_mode;
    }

    public List<DcMsgDataListBean> getDp_list() {
        return dp_list;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list appear in
     * this bean.
     */
    public void setDp_list(List<DcMsgDataListBean> dp_list) {
        this.dp_list = dp_list;
    }

    public RoiInfoBean getRoi_info() {
        return roi_info;
    }

    public void setRoi_info(RoiInfoBean roi_info) {
        this.roi_info = roi_info;
    }

    public MotorPositionBean getMotor_position() {
        return motor_position;
    }

    public void setMotor_position(MotorPositionBean motor_position) {
        this.motor_position = motor_position;
    }

    public int getLight_mode() {
        return light_mode;
    }

    public void setLight_mode(int light_mode) {
        this.light_mode = light_mode;
    }

    public int getMotor_move() {
        return motor_move;
    }

    public void setMotor_move(int motor_move) {
        this.motor_move = motor_move;
    }

    public int getMotor_mode() {
        return motor_mode;
    }

    public void setMotor_mode(int motor_mode) {
        this.motor_mode = motor_mode;
    }

    public boolean isAlarm_state() {
        return alarm_state;
    }

    public void setAlarm_state(boolean alarm_state) {
        this.alarm_state = alarm_state;
    }

    public boolean isAlarm_person() {
        return alarm_person;
    }

    public void setAlarm_person(boolean alarm_person) {
        this.alarm_person = alarm_person;
    }

    public int getAlarm_tone() {
        return alarm_tone;
    }

    public void setAlarm_tone(int alarm_tone) {
        this.alarm_tone = alarm_tone;
    }

    public boolean isRecord_person() {
        return record_person;
    }

    public void setRecord_person(boolean record_person) {
        this.record_person = record_person;
    }

    public boolean isRecord_audio() {
        return record_audio;
    }

    public void setRecord_audio(boolean record_audio) {
        this.record_audio = record_audio;
    }

    public boolean isTime_osd_en() {
        return time_osd_en;
    }

    public void setTime_osd_en(boolean time_osd_en) {
        this.time_osd_en = time_osd_en;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public boolean isHd_osd_en() {
        return hd_osd_en;
    }

    public void setHd_osd_en(boolean hd_osd_en) {
        this.hd_osd_en = hd_osd_en;
    }

    /**
     * Returns 0 when setType was never called, since int fields start at 0.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMotor_speed() {
        return motor_speed;
    }

    public void setMotor_speed(int motor_speed) {
        this.motor_speed = motor_speed;
    }

    public boolean isMotor_reset() {
        return motor_reset;
    }

    public void setMotor_reset(boolean motor_reset) {
        this.motor_reset = motor_reset;
    }


    public ReplayImgBean getReplay_img() {
        return replay_img;
    }

    public void setReplay_img(ReplayImgBean replay_img) {
        this.replay_img = replay_img;
    }

    public int getReplay_rate() {
        return replay_rate;
    }

    public void setReplay_rate(int replay_rate) {
        this.replay_rate = replay_rate;
    }

    public ReplayIdsBean getReplay_idx() {
        return replay_idx;
    }

    public void setReplay_idx(ReplayIdsBean replay_idx) {
        this.replay_idx = replay_idx;
    }

    public boolean isReplay_pause() {
        return replay_pause;
    }

    public void setReplay_pause(boolean replay_pause) {
        this.replay_pause = replay_pause;
    }

    public ReplayTimeBean getReplay_time() {
        return replay_time;
    }

    public void setReplay_time(ReplayTimeBean replay_time) {
        this.replay_time = replay_time;
    }

    public boolean isMotor_trackEn() {
        return motor_trackEn;
    }

    public void setMotor_trackEn(boolean motor_trackEn) {
        this.motor_trackEn = motor_trackEn;
    }

    public int getMotor_trackMode() {
        return motor_trackMode;
    }

    public void setMotor_trackMode(int motor_trackMode) {
        this.motor_trackMode = motor_trackMode;
    }

    public int getPlay_src() {
        return play_src;
    }

    public void setPlay_src(int play_src) {
        this.play_src = play_src;
    }

    public ReplayTimeBean getReplay() {
        return replay;
    }

    public void setReplay(ReplayTimeBean replay) {
        this.replay = replay;
    }

    public ReplayListBean getReplay_vlist() {
        return replay_vlist;
    }

    public void setReplay_vlist(ReplayListBean replay_vlist) {
        this.replay_vlist = replay_vlist;
    }

    public boolean isSys_led() {
        return sys_led;
    }

    public void setSys_led(boolean sys_led) {
        this.sys_led = sys_led;
    }


    public boolean isAlarm_led() {
        return alarm_led;
    }

    public void setAlarm_led(boolean alarm_led) {
        this.alarm_led = alarm_led;
    }


    public AlarmCoverageBean getAlarm_area() {
        return alarm_area;
    }

    public void setAlarm_area(AlarmCoverageBean alarm_area) {
        this.alarm_area = alarm_area;
    }

    public SysPwdBean getSys_pwd_login() {
        return sys_pwd_login;
    }

    public void setSys_pwd_login(SysPwdBean sys_pwd_login) {
        this.sys_pwd_login = sys_pwd_login;
    }

    public SysPwdBean getSys_pwd_set() {
        return sys_pwd_set;
    }

    public void setSys_pwd_set(SysPwdBean sys_pwd_set) {
        this.sys_pwd_set = sys_pwd_set;
    }

    /**
     * The getter name joins the is prefix to the full field name, which already contains
     * isSetting.
     */
    public boolean isSys_pwd_isSetting() {
        return sys_pwd_isSetting;
    }

    public void setSys_pwd_isSetting(boolean sys_pwd_isSetting) {
        this.sys_pwd_isSetting = sys_pwd_isSetting;
    }

    public SysPwdBean getSys_pwd_cancel() {
        return sys_pwd_cancel;
    }

    public void setSys_pwd_cancel(SysPwdBean sys_pwd_cancel) {
        this.sys_pwd_cancel = sys_pwd_cancel;
    }

    public SysInfoBean getSys_info() {
        return sys_info;
    }

    public void setSys_info(SysInfoBean sys_info) {
        this.sys_info = sys_info;
    }

    public WifiInfoBean getWifi_info() {
        return wifi_info;
    }

    public void setWifi_info(WifiInfoBean wifi_info) {
        this.wifi_info = wifi_info;
    }

    public WifiModBean getWifi_mod() {
        return wifi_mod;
    }

    public void setWifi_mod(WifiModBean wifi_mod) {
        this.wifi_mod = wifi_mod;
    }

    public int getAlarm_sen() {
        return alarm_sen;
    }

    public void setAlarm_sen(int alarm_sen) {
        this.alarm_sen = alarm_sen;
    }

    public SdInfoBean getSd_info() {
        return sd_info;
    }

    public void setSd_info(SdInfoBean sd_info) {
        this.sd_info = sd_info;
    }

    public FileMediaBean getFile_mediaId() {
        return file_mediaId;
    }

    public void setFile_mediaId(FileMediaBean file_mediaId) {
        this.file_mediaId = file_mediaId;
    }

    public FileMediaBean getFile_download() {
        return file_download;
    }

    public void setFile_download(FileMediaBean file_download) {
        this.file_download = file_download;
    }

    public ReplayImgBean getFile_imgBase64() {
        return file_imgBase64;
    }

    public void setFile_imgBase64(ReplayImgBean file_imgBase64) {
        this.file_imgBase64 = file_imgBase64;
    }

    /**
     * Returns a long, so callers assigning it to an int need an explicit cast that keeps only the
     * low 32 bits.
     */
    public long getSys_timesync() {
        return sys_timesync;
    }

    public void setSys_timesync(long sys_timesync) {
        this.sys_timesync = sys_timesync;
    }

    public String getSys_tz() {
        return sys_tz;
    }

    public void setSys_tz(String sys_tz) {
        this.sys_tz = sys_tz;
    }

    public List<WifiScanListBean> getWifi_scan_list() {
        return wifi_scan_list;
    }

    public void setWifi_scan_list(List<WifiScanListBean> wifi_scan_list) {
        this.wifi_scan_list = wifi_scan_list;
    }

    /**
     * Unlike the outer class, its fields are private, so callers reach mediaId, path, size and
     * success only through the accessors.
     */
    public static class FileMediaBean implements Serializable {

        private int mediaId;
        private String path;
        /**
         * An int, so it holds at most 2,147,483,647; casting a larger long into it wraps, for
         * example 2,147,483,648 becomes -2,147,483,648.
         */
        private int size;
        private boolean success;

        public int getMediaId() {
            return mediaId;
        }

        public void setMediaId(int mediaId) {
            this.mediaId = mediaId;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }



    /**
     * Holds four ints, sx, sy, ex and ey, plus a success flag. The setters accept them in any
     * relation, so nothing here keeps sx below ex or sy below ey.
     */
    public static class AlarmCoverageBean implements Serializable {

        private int ex;
        private int ey;
        private int sx;
        private int sy;
        /**
         * Set independently of the four coordinates, so the coordinates keep whatever values they
         * were given even when success is false.
         */
        private boolean success;

        public int getEx() {
            return ex;
        }

        public void setEx(int ex) {
            this.ex = ex;
        }

        public int getEy() {
            return ey;
        }

        public void setEy(int ey) {
            this.ey = ey;
        }

        public int getSx() {
            return sx;
        }

        public void setSx(int sx) {
            this.sx = sx;
        }

        public int getSy() {
            return sy;
        }

        public void setSy(int sy) {
            this.sy = sy;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Each int array here shares its name with an int field of the outer class. Nothing in the
     * shown code links an array to that scalar.
     */
    public static class DcMsgDataListBean implements Serializable {

        /**
         * An array left unset is null, not empty, so a reader must check for null before reading
         * its length or elements.
         */
        private int[] live_quality;
        private int[] record_quality;
        private int[] record_mode;
        private int[] motor_speed;
        private int[] sys_af;
        private int[] sys_tone_lang;
        private int[] replay_rate;
        private int[] alarm_push_interval;
        private int[] light_mode;
        private int[] motor_mode;
        private int[] motor_trackMode;


        /**
         * Returns the stored array itself; writing into it, for example result[0] = 5, changes
         * this bean's array.
         */
        public int[] getLight_mode() {
            return light_mode;
        }

        public void setLight_mode(int[] light_mode) {
            this.light_mode = light_mode;
        }

        public int[] getReplay_rate() {
            return replay_rate;
        }

        public void setReplay_rate(int[] replay_rate) {
            this.replay_rate = replay_rate;
        }

        public int[] getSys_tone_lang() {
            return sys_tone_lang;
        }

        public void setSys_tone_lang(int[] sys_tone_lang) {
            this.sys_tone_lang = sys_tone_lang;
        }

        public int[] getSys_af() {
            return sys_af;
        }

        public void setSys_af(int[] sys_af) {
            this.sys_af = sys_af;
        }

        public int[] getMotor_speed() {
            return motor_speed;
        }

        public void setMotor_speed(int[] motor_speed) {
            this.motor_speed = motor_speed;
        }

        public int[] getRecord_mode() {
            return record_mode;
        }

        public void setRecord_mode(int[] record_mode) {
            this.record_mode = record_mode;
        }

        public int[] getRecord_quality() {
            return record_quality;
        }

        public void setRecord_quality(int[] record_quality) {
            this.record_quality = record_quality;
        }

        public int[] getLive_quality() {
            return live_quality;
        }

        public void setLive_quality(int[] live_quality) {
            this.live_quality = live_quality;
        }

        public int[] getAlarm_push_interval() {
            return alarm_push_interval;
        }

        public void setAlarm_push_interval(int[] alarm_push_interval) {
            this.alarm_push_interval = alarm_push_interval;
        }

        public int[] getMotor_mode() {
            return motor_mode;
        }

        public void setMotor_mode(int[] motor_mode) {
            this.motor_mode = motor_mode;
        }

        public int[] getMotor_trackMode() {
            return motor_trackMode;
        }

        public void setMotor_trackMode(int[] motor_trackMode) {
            this.motor_trackMode = motor_trackMode;
        }


    }

    /**
     * Groups a success flag, an int value and a list of RoiDataBean entries, all set
     * independently. value is not computed from the size of data.
     */
    public static class RoiInfoBean implements Serializable {

        private boolean success;
        private int value;
        private List<RoiDataBean> data;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public List<RoiDataBean> getData() {
            return data;
        }

        public void setData(List<RoiDataBean> data) {
            this.data = data;
        }

        /**
         * Holds hor and ver ints like MotorPositionBean, but the two types are separate and
         * nothing here converts between them.
         */
        public static class RoiDataBean implements Serializable {

            private int hor;
            /**
             * A String stored as given, with no decoding or length check.
             */
            private String img;
            private String name;
            private int ver;

            public int getHor() {
                return hor;
            }

            public void setHor(int hor) {
                this.hor = hor;
            }

            public String getImg() {
                return img;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getVer() {
                return ver;
            }

            public void setVer(int ver) {
                this.ver = ver;
            }
        }
    }

    /**
     * hor and ver take any int, negatives included, because the setters do no range check.
     */
    public static class MotorPositionBean implements Serializable {

        private int hor;
        private boolean success;
        private int ver;

        public int getHor() {
            return hor;
        }

        public void setHor(int hor) {
            this.hor = hor;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public int getVer() {
            return ver;
        }

        public void setVer(int ver) {
            this.ver = ver;
        }
    }

    /**
     * All four fields are Strings, signal_level included. This differs from the int signal_raw in
     * WifiScanListBean, so comparing the two needs parsing.
     */
    public static class WifiInfoBean implements Serializable {

        private String ip_addr;
        private String mac_addr;
        private String signal_level;
        private String wifi_name;

        public String getIp_addr() {
            return ip_addr;
        }

        public void setIp_addr(String ip_addr) {
            this.ip_addr = ip_addr;
        }

        public String getMac_addr() {
            return mac_addr;
        }

        public void setMac_addr(String mac_addr) {
            this.mac_addr = mac_addr;
        }

        public String getSignal_level() {
            return signal_level;
        }

        public void setSignal_level(String signal_level) {
            this.signal_level = signal_level;
        }

        public String getWifi_name() {
            return wifi_name;
        }

        public void setWifi_name(String wifi_name) {
            this.wifi_name = wifi_name;
        }
    }

    /**
     * Holds a name and a password as plain Strings; the getter returns the stored password String
     * as is.
     */
    public static class WifiModBean implements Serializable {

        private String wifi_name;
        private String wifi_pwd;

        public String getWifi_name() {
            return wifi_name;
        }

        public void setWifi_name(String wifi_name) {
            this.wifi_name = wifi_name;
        }

        public String getWifi_pwd() {
            return wifi_pwd;
        }

        public void setWifi_pwd(String wifi_pwd) {
            this.wifi_pwd = wifi_pwd;
        }
    }

    /**
     * battery is an int taken as given, with no range check, while deviceId and deviceVer are
     * Strings that stay null until set.
     */
    public static class SysInfoBean implements Serializable {

        private int battery;
        private String deviceId;
        private String deviceVer;

        public int getBattery() {
            return battery;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceVer() {
            return deviceVer;
        }

        public void setDeviceVer(String deviceVer) {
            this.deviceVer = deviceVer;
        }
    }

    /**
     * One type serves the three outer fields sys_pwd_login, sys_pwd_set and sys_pwd_cancel, so a
     * field added here appears in all three.
     */
    public static class SysPwdBean implements Serializable {

        private String pwd;
        private boolean success;

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Six fields set independently. Nothing derives used_per or free, so with total 100 and used
     * 30, used_per stays 0 and free stays 0 unless they are set too.
     */
    public static class SdInfoBean implements Serializable {

        private int free;
        private int state;
        private boolean success;
        private int total;
        private int used;
        /**
         * An int, so any fraction is lost before it arrives here; a value like 33.3 can only be
         * stored as a whole number such as 33.
         */
        private int used_per;

        public int getFree() {
            return free;
        }

        public void setFree(int free) {
            this.free = free;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getUsed() {
            return used;
        }

        public void setUsed(int used) {
            this.used = used;
        }

        public int getUsed_per() {
            return used_per;
        }

        public void setUsed_per(int used_per) {
            this.used_per = used_per;
        }
    }

    /**
     * timeAxis is stored and returned by reference, so changing an element of the returned array
     * changes this bean.
     */
    public static class ReplayIdsBean implements Serializable {

        private boolean success;
        private String[] timeAxis;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String[] getTimeAxis() {
            return timeAxis;
        }

        public void setTimeAxis(String[] timeAxis) {
            this.timeAxis = timeAxis;
        }
    }

    /**
     * hourCount is set apart from dateHourLink, so nothing ties it to dateHourLink.size(). A bean
     * can report 3 while the list holds 2 entries, or is null.
     */
    public static class ReplayListBean  implements Serializable{

        private int date;
        private int hourCount;
        private boolean success;
        /**
         * Public, unlike the other fields of this class, so it can be read or replaced directly as
         * well as through its accessors.
         */
        public List<ReplayVListBean> dateHourLink;

        public int getDate() {
            return date;
        }

        public void setDate(int date) {
            this.date = date;
        }

        public int getHourCount() {
            return hourCount;
        }

        public void setHourCount(int hourCount) {
            this.hourCount = hourCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }


        public List<ReplayVListBean> getDateHourLink() {
            return dateHourLink;
        }

        public void setDateHourLink(List<ReplayVListBean> dateHourLink) {
            this.dateHourLink = dateHourLink;
        }

        /**
         * hour is an int while reminder and minSeg are longs, so the latter two can exceed the int
         * range without wrapping.
         */
        public static class ReplayVListBean implements Serializable {

            private int hour;
            private long reminder;
            /**
             * Starts at 0 like reminder; neither value is computed from hour.
             */
            private long minSeg;

            public int getHour() {
                return hour;
            }

            public void setHour(int hour) {
                this.hour = hour;
            }

            public long getReminder() {
                return reminder;
            }

            public void setReminder(long reminder) {
                this.reminder = reminder;
            }

            public long getMinSeg() {
                return minSeg;
            }

            public void setMinSeg(long minSeg) {
                this.minSeg = minSeg;
            }


        }
    }

    /**
     * date, hour and min are Strings while durationTime and nowTime are ints, so arithmetic that
     * mixes them needs parsing first. Both the replay_time and replay fields of the outer class
     * use this type.
     */
    public static class ReplayTimeBean  implements Serializable{

        private String date;
        private int durationTime;
        private String hour;
        private String min;
        private int nowTime;
        /**
         * Set on its own, so the time fields keep whatever values they were given whether success
         * is true or false.
         */
        private boolean success;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getDurationTime() {
            return durationTime;
        }

        public void setDurationTime(int durationTime) {
            this.durationTime = durationTime;
        }

        public String getHour() {
            return hour;
        }

        public void setHour(String hour) {
            this.hour = hour;
        }

        public String getMin() {
            return min;
        }

        public void setMin(String min) {
            this.min = min;
        }

        public int getNowTime() {
            return nowTime;
        }

        public void setNowTime(int nowTime) {
            this.nowTime = nowTime;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Used by both replay_img and file_imgBase64 in the outer class; img and path are Strings
     * stored exactly as set.
     */
    public static class ReplayImgBean  implements Serializable{

        private String img;
        private String path;
        private boolean success;

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * ssid and wifi_name are separate Strings set independently, so they may differ or one may be
     * null while the other is set.
     */
    public static class WifiScanListBean implements Serializable{

        private String mac_addr;
        /**
         * An int taken as given, unlike the String signal_level in WifiInfoBean.
         */
        private int signal_raw;
        private String ssid;
        private String wifi_name;

        public String getMac_addr() {
            return mac_addr;
        }

        public void setMac_addr(String mac_addr) {
            this.mac_addr = mac_addr;
        }

        public int getSignal_raw() {
            return signal_raw;
        }

        public void setSignal_raw(int signal_raw) {
            this.signal_raw = signal_raw;
        }

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getWifi_name() {
            return wifi_name;
        }

        public void setWifi_name(String wifi_name) {
            this.wifi_name = wifi_name;
        }
    }


}
