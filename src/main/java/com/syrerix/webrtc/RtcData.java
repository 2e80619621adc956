/*
 * Builds small JSON command messages for a device and sends them over the WebRTC data channel,
 * gated by a per-key permission list. Most command methods follow the same path: GetAuth checks
 * that the method's key is in DPList, then a JSONObject is built with a numeric "type" and that
 * key, then DCSend logs the text and passes it to PeerConnectionClient. Query methods send type
 * 201 with an empty object under the key. Methods that change a setting or trigger an action send
 * type 202 with a value or a body object. All state is static and shared, so DPList must hold the
 * keys before any gated call sends anything. Errors are logged and swallowed, so no method reports
 * whether a message went out.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.util.Log;

import com.syrerix.common.util.LogUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one DPList and one set of cached values are shared by all callers in
 * the process, and the class is used without instances.
 */
public class RtcData {

    @SuppressLint("StaticFieldLeak")
    final static String TAG = "--------";

    /**
     * Permission list that GetAuth matches against. It starts empty, so every GetAuth-gated method
     * returns without sending until it holds keys. Entries are compared with equals, so a key
     * stored as another type never matches a String key.
     */
    public static JSONArray DPList = new JSONArray();

    /**
     * Holder for the password-set state. GetSysPwdIsSetting only sends the query, and nothing in
     * this class writes a reply into this field.
     */
    public static boolean sysPwdIsSetting = false; // 系统密码是否设置


    /**
     * Cached device settings. Nothing in this class reads or writes them: the Get methods send
     * queries without storing replies, and the Set methods leave these fields untouched, so they
     * change only where other code assigns them.
     */
    public static int playSrc = 0; // 解码器选择
    public static int liveQuality = 0; // 直播画质
    public static int lightMode = 0; // 补光灯模式
    /**
     * flip and alarmState are boxed Boolean, unlike the neighbouring primitive fields, so they can
     * hold null as well as true or false.
     */
    public static Boolean flip = false; // 左右翻转
    public static Boolean  alarmState = false; // 报警推送
    public static int alarmPushInterval = 0; // 报警推送间隔
    public static int alarmSen = 0; // 移动侦测灵敏度
    public static boolean alarmPerson = false; // 报警人形侦测
    public static int recordMode = 0; // 录像模式
    public static int recordQuality = 0; // 录像画质
    public static boolean recordPerson = false; // 录人形
    public static boolean recordAudio = false; // 录音频
    public static int motorSpeed = 0; // 速度
    public static int motorMode = 0; // 巡航模式
    public static boolean motorTrackEn = false; // 人物追踪
    public static int motorTrackMode = 0; // 追踪模式
    public static boolean sysLed = false; // 照明灯开关
    public static boolean hdOsdEn = false; // 无线标识符
    public static int sysAf = 0; // 红外滤镜模式
    public static int sysToneLang = 0; // 提示语言
    public static int sysSpkVol = 0; // 设备音量

    /**
     * 添加保存区域
     */
    public static void AddRoi(String name) {
        try {
            // Both the permission key and the JSON key are roi_add, and the name is nested in a
            // body. AddRoi("Door") sends {"type":202,"roi_add":{"name":"Door"}}.
            if (!GetAuth("roi_add")) return;
            JSONObject body = new JSONObject();
            body.put("name", name);  // 区域的名称

            JSONObject object = new JSONObject();
            object.put("type", 202);// 添加区域保存
            object.put("roi_add", body);

            // The message is sent only after the whole object is built. A JSONException from put
            // skips the send and is logged below.
            DCSend(object.toString());
        } catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }


    /**
     * 发送dc消息
     */
    public static void DCSend(String data) {
        // The payload is logged before the null and empty check, so a null argument still produces
        // a log line that ends in "null".
        Log.d(TAG, "发送dc消息" + data);
        // Null or empty payloads are skipped. Any exception thrown while sending is logged, but
        // callers still get no return signal that a command failed.
        if (data != null && !data.isEmpty()) {
            try {
                // Sending goes to the shared PeerConnectionClient instance. This method does no
                // queueing or retry, so a failed send is only logged.
                PeerConnectionClient.instance().sendJsonMessage(data);
            } catch (Exception e) {
                LogUtil.e("RtcData error" + e);
            }
        }
    }

    /**
     * 删除区域
     */
    public static void DelRoi(int idx) {
        try {
            // idx is sent as given, with no check against the saved areas. The action is told
            // apart from AddRoi only by the roi_del key, since both use type 202.
            if (!GetAuth("roi_del")) return;
            JSONObject body = new JSONObject();
            body.put("idx", idx);  //  区域的索引

            JSONObject object = new JSONObject();
            object.put("type", 202);// 删除区域
            object.put("roi_del", body);

            DCSend(object.toString());
        } catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 编辑保存区域的名称
     */
    public static void EditRoiName(int idx, String name) {
        try {
            // Both fields go in one body. EditRoiName(2, "Gate") sends
            // {"type":202,"roi_edit":{"idx":2,"name":"Gate"}}.
            if (!GetAuth("roi_edit")) return;
            JSONObject body = new JSONObject();
            body.put("idx", idx);
            body.put("name", name);

            JSONObject object = new JSONObject();
            object.put("type", 202);// 编辑保存区域的名称
            object.put("roi_edit", body);

            DCSend(object.toString());
        } catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取报警人形侦测
     */
    public static void GetAlarmPerson() {
        try {
            // Queries carry an empty object under the key, for example
            // {"type":201,"alarm_person":{}}. The method returns nothing, and no reply is handled
            // in this class.
            if (!GetAuth("alarm_person")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("alarm_person", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取报警推送间隔
     */
    public static void GetAlarmPushInterval() {
        try {
            // The same DPList key, alarm_push_interval, gates both this query and
            // SetAlarmPushInterval, so removing it blocks reading and writing together.
            if (!GetAuth("alarm_push_interval")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("alarm_push_interval", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取移动侦测灵敏度
     */
    public static void GetAlarmSen() {
        try {
            // The permission key must equal the DPList entry exactly, case included, or the query
            // is silently skipped.
            if (!GetAuth("alarm_sen")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("alarm_sen", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取报警推送
     */
    public static void GetAlarmState() {
        try {
            // When alarm_state is missing from DPList the query is dropped and alarmState keeps
            // whatever value other code last gave it.
            if (!GetAuth("alarm_state"))  return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("alarm_state", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    //判断该手机有没有权限访问该物模型,string或json对象
    public static boolean GetAuth (Object dp){
        try {
            // Array form: it returns true as soon as any element of dp equals any DPList element.
            // For example, ["a","b"] passes when DPList holds only "b". The outer loop walks
            // DPList and the inner loop walks dp.
            if (dp instanceof JSONArray) {
                JSONArray object = (JSONArray) dp;
                for (int i = 0; i < DPList.length(); i++) {
                    for (int j = 0; j < ((JSONArray) dp).length(); j++) {
                        // equals is applied to the stored objects as they are, so the String "1"
                        // and the Integer 1 do not match.
                        if (DPList.get(i).equals(object.get(j))){
                            return true;
                        }
                    }
                }
                return false;
            } else if (dp instanceof String) {

                // String form: a linear scan of DPList that stops at the first equal entry. An
                // empty DPList gives false at once.
                String obj = (String) dp;
                for (int i = 0; i < DPList.length(); i++) {
                    if (obj.equals(DPList.get(i))) {
                        return true;
                    }
                }
                return false;
            }
        }catch (JSONException e){
            LogUtil.e("RtcData error" + e);
        }
        // Reached for any argument that is neither a JSONArray nor a String, null included, and
        // after a caught exception.
        return false;
    }

    /**
     * 获取文件属性的mediaId
     */
    public static void GetFileMediaId() {
        try {
            // This query-like call sends type 202 rather than 201, with an empty object under
            // file_mediaId.
            if (!GetAuth("file_mediaId")) return;

            JSONObject body = new JSONObject();

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("file_mediaId", body);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * Shared holders for a download's media id and path. Nothing in this class assigns or reads
     * them.
     */
    public static int DownFileMediaId;
    public static String DownFilePath;

    /**
     * 获取左右翻转
     */
    public static void GetFlip() {
        try {
            // Gated on flip. The flip field is not updated by this query or by SetFlip.
            if (!GetAuth("flip")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("flip", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取无线标识符
     */
    public static void GetHdOsdEn() {
        try {
            // Same shape as the other 201 queries. The key hd_osd_en serves as both the DPList
            // entry and the JSON key.
            if (!GetAuth("hd_osd_en")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("hd_osd_en", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取补光灯模式
     */
    public static void GetLightMode() {
        try {
            if (!GetAuth("light_mode")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("light_mode", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取直播画质
     */
    public static void GetLiveQuality() {
        try {
            // Gated on live_quality. The liveQuality field stays as other code left it.
            if (!GetAuth("live_quality")) return;

            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("live_quality", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取巡航模式
     */
    public static void GetMotorMode() {
        try {
            // The motor queries each check their own key, so the phone may be allowed some motor
            // features and not others.
            if (!GetAuth("motor_mode")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("motor_mode", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取速度
     */
    public static void GetMotorSpeed() {
        try {
            if (!GetAuth("motor_speed")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("motor_speed", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取人物追踪
     */
    public static void GetMotorTrackEn() {
        try {
            // The key motor_trackEn keeps its mixed case in both the DPList check and the JSON.
            if (!GetAuth("motor_trackEn")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("motor_trackEn", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取追踪模式
     */
    public static void GetMotorTrackMode() {
        try {
            if (!GetAuth("motor_trackMode")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("motor_trackMode", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取录音频
     */
    public static void GetRecordAudio() {
        try {
            if (!GetAuth("record_audio")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("record_audio", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取录像模式
     */
    public static void GetRecordMode() {
        try {
            // Gated on record_mode. Any reply is handled outside this class.
            if (!GetAuth("record_mode")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("record_mode", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取录人形
     */
    public static void GetRecordPerson() {
        try {
            if (!GetAuth("record_person")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("record_person", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取录像画质
     */
    public static void GetRecordQuality() {
        try {
            if (!GetAuth("record_quality")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();
            object.put("record_quality", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取回放索引
     */
    public static void GetReplayIdx() {
        try {
            // Sends {"type":201,"replay_idx":{}} once replay_idx is permitted.
            if (!GetAuth("replay_idx")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);

            JSONObject value = new JSONObject();
            object.put("replay_idx", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取回放视频列表
     * 格式 ：20220520
     */
    public static void GetReplayVideo(String data) {
        try {
            // The permission check runs before the date is parsed, so an unpermitted call never
            // reaches the parse.
            if (!GetAuth("replay_vlist")) return;
            JSONObject body = new JSONObject();
            // The date text becomes an int and is sent as a number, so "20220520" is sent as
            // 20220520. A null or non-numeric string throws NumberFormatException, which is caught
            // below, and nothing is sent.
            int datas = Integer.parseInt(data);
            body.put("date", datas);

            JSONObject object = new JSONObject();
            object.put("type", 201);
            object.put("replay_vlist", body);

            DCSend(object.toString());
        }catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取保存区域信息
     */
    public static void GetRoiInfo() {
        try {
            // Gated on roi_info, a separate key from roi_add, roi_del and roi_edit.
            if (!GetAuth("roi_info")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("roi_info", value);
            DCSend(object.toString());
        }catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取SD卡信息
     */
    public static void GetSdInfo() {
        try {
            // Gated on sd_info, separately from the sd_format and sd_umount actions.
            if (!GetAuth("sd_info")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sd_info", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取红外滤镜模式
     */
    public static void GetSysAf() {
        try {
            if (!GetAuth("sys_af")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sys_af", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }


    /**
     * 获取照明灯开关
     */
    public static void GetSysLed() {
        try {
            if (!GetAuth("sys_led")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sys_led", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取密码状态
     */
    public static void GetSysPwdIsSetting() {
        // No GetAuth check here. This query is sent even while DPList is still empty.
        try {
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sys_pwd_isSetting", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 获取设备音量
     */
    public static void GetSysSpkVol() {
        try {
            // Gated on sys_spk_vol. SetSysSpkVol checks the same key.
            if (!GetAuth("sys_spk_vol")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sys_spk_vol", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }
    /**
     * 获取提示语言
     */
    public static void GetSysToneLang() {
        try {
            if (!GetAuth("sys_tone_lang")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("sys_tone_lang", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }
    /**
     * 获取wifi信息
     */
    public static void GetWiFiInfo() {
        try {
            // Sends {"type":201,"wifi_info":{}}. This class has no matching setter.
            if (!GetAuth("wifi_info")) return;
            JSONObject object = new JSONObject();
            object.put("type", 201);
            JSONObject value = new JSONObject();

            object.put("wifi_info", value);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }
    /**
     * 设置报警人形侦测
     */
    public static void SetAlarmPerson(boolean isPerson) {
        try {
            // Setters put the raw value directly under the key, with no body object.
            // SetAlarmPerson(true) sends {"type":202,"alarm_person":true}.
            if (!GetAuth("alarm_person")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("alarm_person", isPerson);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置报警推送间隔
     */
    public static void SetAlarmPushInterval(int val) {
        try {
            // val is sent unchanged, and no range check is made here.
            if (!GetAuth("alarm_push_interval")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("alarm_push_interval", val);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置移动侦测灵敏度
     */
    public static void SetAlarmSen(int val) {
        try {
            // The sensitivity is passed through as an int. This class defines no mapping for its
            // values.
            if (!GetAuth("alarm_sen")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("alarm_sen", val);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     *  设置报警推送
     */
    public static void SetAlarmState(Boolean isSend) {
        try {
            // The parameter is a boxed Boolean, unlike the primitive parameters of the other
            // boolean setters.
            if (!GetAuth("alarm_state")) return;
            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("alarm_state", isSend);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * Shared generator, used only by SetFileDownload to add one digit to the media id.
     */
    private final static Random RANDOM = new Random();

    /**
     * 下载sd卡录像
     */
    public static void SetFileDownload(String value) {
        try {
            // value is read as an eight-digit date, then a two-digit hour, then minutes. Both
            // literal strings used for the offsets are eight characters long.
            if (!GetAuth("file_download")) return;

            JSONObject body = new JSONObject();
            // The media id is the text after the date with one random digit from 0 to 9 appended.
            // So "202012240630" gives "0630" plus, say, "4", and "06304" parses to 6304.
            String mediaId = value.substring("20220624".length())+(RANDOM.nextInt(10));
            body.put("mediaId", Integer.parseInt(mediaId));
            // "202012240630" yields date 20201224, hour 6 and min 30. A value shorter than ten
            // characters throws StringIndexOutOfBoundsException, and a non-digit part throws
            // NumberFormatException. Both are caught below, so nothing is sent.
            String date = value.substring(0,"20201224".length());
            body.put("date", Integer.parseInt(date));
            String hour = value.substring("20201224".length(),"20201224".length()+2);
            body.put("hour", Integer.parseInt(hour));
            String min  = value.substring("20201224".length()+2);
            body.put("min", Integer.parseInt(min));

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("file_download", body);

            DCSend(object.toString());
        }catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置左右翻转
     */
    public static void SetFlip(boolean isFlip) {
        try {
            if (!GetAuth("flip")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("flip", !isFlip);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置无线标识符
     */
    public static void SetHdOsdEn(boolean isHdOsdEn) {
        try {
            if (!GetAuth("hd_osd_en")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The flag is sent unchanged under hd_osd_en.
            object.put("hd_osd_en", isHdOsdEn);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置补光灯模式
     */
    public static void SetLightMode(int lightMode) {
        try {
            if (!GetAuth("light_mode")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Gated on light_mode, the same key that GetLightMode checks.
            object.put("light_mode", lightMode);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置直播画质
     */
    public static void SetLiveQuality(int liveQuality) {
        try {
            if (!GetAuth("live_quality")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The quality level is sent as given. The liveQuality field is not updated.
            object.put("live_quality", liveQuality);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置巡航模式
     */
    public static void SetMotorMode(int motorMode) {
        try {
            if (!GetAuth("motor_mode")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Gated on motor_mode. The motorMode field is left as is.
            object.put("motor_mode", motorMode);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置上下左右
     */
    public static void SetMotorMove(int position) {
        try {
            if (!GetAuth("motor_move")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // position is sent as an int. This class defines no direction codes.
            object.put("motor_move", position);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }
    /**
     * 设置回中
     */
    public static void SetMotorReset() {
        try {
            if (!GetAuth("motor_reset")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The value is always true. The key alone selects the action.
            object.put("motor_reset", true);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置速度
     */
    public static void SetMotorSpeed(int speed) {
        try {
            if (!GetAuth("motor_speed")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // speed is sent unchanged. No limits are applied here.
            object.put("motor_speed", speed);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置是否人物追踪
     */
    public static void SetMotorTrackEn(boolean trackEn) {
        try {
            if (!GetAuth("motor_trackEn")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Sends the flag under motor_trackEn. Tracking mode is set separately through
            // SetMotorTrackMode.
            object.put("motor_trackEn", trackEn);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     *  设置追踪模式
     */
    public static void SetMotorTrackMode(int trackMode) {
        try {
            if (!GetAuth("motor_trackMode")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("motor_trackMode", trackMode);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }
    /**
     *  设置播放器类型
     */
    public static void SetPlaySrc(int src) {
        try {
            // Gated on play_src. The playSrc field is not updated here.
            if (!GetAuth("play_src")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("play_src", src);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置录音频
     */
    public static void SetRecordAudio(boolean isAudio) {
        try {
            if (!GetAuth("record_audio")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Gated on record_audio. The recordAudio field stays as other code left it.
            object.put("record_audio", isAudio);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置录像模式
     */
    public static void SetRecordMode(int mode) {
        try {
            if (!GetAuth("record_mode")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("record_mode", mode);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置录人形
     */
    public static void SetRecordPerson(boolean isPerson) {
        try{
            if (!GetAuth("record_person")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Shares the record_person key with GetRecordPerson.
            object.put("record_person", isPerson);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置录像画质
     */
    public static void SetRecordQuality(int mode) {
        try {
            if (!GetAuth("record_quality")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The parameter named mode is the quality level sent under record_quality.
            object.put("record_quality", mode);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /** 设置回放视频
     * @param playOffset - 回放jump的进度
     * @param time - 20201220067
     */
    public static void SetReplay(int playOffset, String time) {
        try {
            if (!GetAuth("replay")) return;
            // A null or empty time sends nothing, and this check comes only after the permission
            // check has passed.
            if (time != null && !time.isEmpty()) {
                JSONObject body = new JSONObject();
                // The javadoc value "20201220067" splits into date 20201220, hour "06" (parsed to
                // 6) and min "7" (parsed to 7). playOffset goes through unchanged and auto is
                // always 1.
                String date = time.substring(0,"20201224".length());
                body.put("date", Integer.parseInt(date));
                String hour = time.substring("20201224".length(),"20201224".length()+2);
                body.put("hour", Integer.parseInt(hour));
                String min  = time.substring("20201224".length()+2);
                body.put("min", Integer.parseInt(min));
                // playOffset sits in the same body as the time fields, so one message carries both
                // the start point and the jump.
                body.put("playOffset", playOffset);
                body.put("auto", 1);

                JSONObject object = new JSONObject();
                object.put("type", 202);
                object.put("replay", body);

                DCSend(object.toString());
            }

        } catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置暂停回放推流
     */
    public static void SetReplayPause(boolean isPause) {
        try {
            if (!GetAuth("replay_pause")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("replay_pause", isPause);
            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 格式化设备的SD卡
     */
    public static void SetSDFormat() {
        try {
            if (!GetAuth("sd_format")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Sends at once when permitted. Any confirmation must happen before this call.
            object.put("sd_format", true);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 卸载设备的SD卡
     */
    public static void SetSDUmount() {
        try {
            if (!GetAuth("sd_umount")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Like SetSDFormat, it sends a constant true under its own key.
            object.put("sd_umount", true);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置红外滤镜模式
     */
    public static void SetSysAf(int value) {
        try {
            if (!GetAuth("sys_af")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The filter mode is sent as an int under sys_af.
            object.put("sys_af", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置照明灯开关
     */
    public static void SetSysLed(boolean isSys) {
        try {
            if (!GetAuth("sys_led")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // Gated on sys_led. The sysLed field is not updated here.
            object.put("sys_led", isSys);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置设备音量
     */
    public static void SetSysSpkVol(int value) {
        try {
            if (!GetAuth("sys_spk_vol")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The volume is passed through unchanged, and no range check is made here.
            object.put("sys_spk_vol", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置时区
     */
    public static void SetSysTimeZone(String value) {
        try {
            // Here the empty check comes before GetAuth, the reverse order of SetReplay. The
            // string is sent as is.
            if (value != null && !value.isEmpty()){
                // The permission key and the JSON key are both sys_spk_tz.
                if (!GetAuth("sys_spk_tz")) return;

                JSONObject object = new JSONObject();
                object.put("type", 202);
                object.put("sys_spk_tz", value);

                DCSend(object.toString());
            }

        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }

    /**
     * 设置提示语言
     */
    public static void SetSysToneLang(int value) {
        try {
            if (!GetAuth("sys_tone_lang")) return;

            JSONObject object = new JSONObject();
            object.put("type", 202);
            // The language code is sent as given under sys_tone_lang.
            object.put("sys_tone_lang", value);

            DCSend(object.toString());
        } catch (JSONException e) {
            LogUtil.e("RtcData error" + e);
        }
    }


    /**
     * 设置转向保存区域
     */
    public static void ViewRoi(int idx) {
        try {
            // Gated on motor_position rather than on a roi key, so the right to turn to a saved
            // area is separate from the rights to add, rename or delete areas.
            if (!GetAuth("motor_position")) return;

            JSONObject body = new JSONObject();
            // The body wraps idx just as DelRoi does. ViewRoi(1) sends
            // {"type":202,"motor_position":{"idx":1}}.
            body.put("idx", idx);  // 区域的索引

            JSONObject object = new JSONObject();
            object.put("type", 202);
            object.put("motor_position", body);

            DCSend(object.toString());
        } catch (Exception e) {
            LogUtil.e("RtcData error" + e);
        }
    }
}
