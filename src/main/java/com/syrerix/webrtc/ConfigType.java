package com.syrerix.webrtc;

/**
 * String keys for device configuration. Code comparing these keys depends only on the string
 * values. A constant can be renamed freely, but changing its value changes every match on it.
 */
public class ConfigType {

    /**
     * 获取设备底层配置信息
     */
    public static final String Device_sys_info = "sys_info";

    /**
     * 设备灯光 开/关
     */
    public static final String Device_sys_led = "sys_led";

    /**
     * 设备灯光 模式
     */
    public static final String Device_light_mode = "light_mode";

    /**
     * Undocumented key. The value is the literal string "sys_af".
     */
    public static final String Device_sys_af = "sys_af";

    /**
     *  设置设备 上下左右翻转
     */
    public static final String Device_flip = "flip";

    /**
     *  时间参数获取设置
     */
    public static final String Device_sys_timesync = "sys_timesync";

    /**
     *  时区获取设置
     */
    public static final String Device_sys_tz = "sys_spk_tz";

    /**
     * 获取设备 语音包 语言列表
     */
    public static final String Device_sys_tone_lang = "sys_tone_lang";

    /**
     * 设备 扬声器音量
     */
    public static final String Device_sys_spk_vol = "sys_spk_vol";

    /**
     * 设备重启
     */
    public static final String Device_sys_reboot = "sys_reboot";

    /**
     * 设备SD卡格式化
     */
    public static final String Device_sd_format = "sd_format";

    /**
     * 设备SD卡状态获取
     */
    public static final String Device_sd_info = "sd_info";

    /**
     * 设备SD卡弹出
     */
    public static final String Device_sd_umount = "sd_umount";


    /**
     * This constant uses the DEVICE_ prefix while most use Device_. Refer to each constant by its
     * exact name.
     */
    public static final String DEVICE_play_src = "play_src";

    /**
     * wifi连接状态
     */
    public static final String DEVICE_wifi_info = "wifi_info";

    /**
     * wifi列表
     */
    public static final String Device_wifi_scan_list = "wifi_scan_list";

    /**
     * wifi配网
     */
    public static final String DEVICE_wifi_mod = "wifi_mod";


    /**
     * Undocumented key. The value is the literal string "dp_list".
     */
    public static final String Device_dp_list = "dp_list";

    /**
     * 设置设备 密码-登录
     */
    public static final String Device_sys_pwd_login = "sys_pwd_login";

    /**
     * 设置设备 密码-是否设置密码
     */
    public static final String Device_sys_pwd_isSetting = "sys_pwd_isSetting";

    /**
     * 设置设备 密码-取消
     */
    public static final String Device_sys_pwd_cancel = "sys_pwd_cancel";

    /**
     * 设置设备 密码-设置
     */
    public static final String Device_sys_pwd_set = "sys_pwd_set";

    /**
     * 设置设备 保留 巡航 Device_motor_trackEn
     */
    public static final String Device_motor_trackEn = "motor_trackEn";

    /**
     * 设置设备 保留 巡航 Device_motor_trackMode 方向
     */
    public static final String Device_motor_trackMode = "motor_trackMode";

    /**
     * 设置设备 保留 巡航 电机模式获取设置
     */
    public static final String Device_motor_mode = "motor_mode";

    /**
     * 设置设备 保留 巡航 转动 上下左右停
     */
    public static final String Device_motor_move = "motor_move";

    /**
     * 设置设备 电机速度设置 快/中/慢
     */
    public static final String Device_motor_speed = "motor_speed";

    /**
     * 设置设备 电机复位
     */
    public static final String Device_motor_reset = "motor_reset";

    /**
     * 设置设备 电机位置预制位获取设置
     */
    public static final String Device_motor_position = "motor_position";

    /**
     * 设置设备 报警-检测设置
     */
    public static final String Device_alarm_state = "alarm_state";

    /**
     * 设置设备 报警-消息推送时间间隔设置
     */
    public static final String Device_alarm_push_interval = "alarm_push_interval";

    /**
     * 设置设备 报警-检测灵敏度设置
     */
    public static final String Device_alarm_sen = "alarm_sen";

    /**
     * 设置设备 报警-人形检测
     */
    public static final String Device_alarm_person = "alarm_person";

    /**
     * 设置设备 报警-灯光
     */
    public static final String Device_alarm_led = "alarm_led";

    /**
     * 设置设备 报警-告警声音
     */
    public static final String Device_alarm_tone = "alarm_tone";

    /**
     * 设置设备 空闲 录制
     */
    public static final String Device_record_mode = "record_mode";

    /**
     * 设置设备 人形 录制
     */
    public static final String Device_record_person = "record_person";

    /**
     * 设置设备 空闲 录音
     */
    public static final String Device_record_audio = "record_audio";

    /**
     * 设置设备 录制画质
     */
    public static final String Device_record_quality = "record_quality";

    /**
     * The area and coverage keys are two distinct strings. One cannot stand in for the other.
     */
    public static final String Device_alarm_area = "alarm_area";

    public static final String Device_alarm_coverage = "alarm_coverage";

    //回放
    /**
     * 回放 开/关闭
     */
    public static final String Device_replay = "replay";

    /**
     * 回放 视频日历列表
     */
    public static final String Device_replay_vlist = "replay_vlist";

    /**
     * 回放 视频日历播放索引
     */
    public static final String Device_replay_idx = "replay_idx";

    /**
     * 回放 日历播放时间
     */
    public static final String Device_replay_time = "replay_time";

    /**
     * 回放 播放暂停/继续
     */
    public static final String Device_replay_pause = "replay_pause";

    /**
     * 回放 播放倍率
     */
    public static final String Device_replay_rate = "replay_rate";

    /**
     * 回放 截图
     */
    public static final String Device_replay_img = "replay_img";


    //文件

    /**
     * 文件 媒体ID
     */
    public static final String Device_file_mediaId = "file_mediaId";

    /**
     * 文件 截图/照片 下载
     */
    public static final String Device_file_imgBase64 = "file_imgBase64";

    /**
     * 文件 下载
     */
    public static final String Device_file_download = "file_download";


    /**
     * Live quality is a separate key from Device_record_quality.
     */
    public static final String Device_live_quality = "live_quality";


    public static final String Device_hd_osd_en = "hd_osd_en";

    public static final String Device_time_osd_en = "time_osd_en"; // time

    /**
     * The four roi keys share the "roi_" prefix and differ only in their suffix: info, add, edit
     * and del.
     */
    public static final String Device_roi_info = "roi_info";
    public static final String Device_roi_add = "roi_add";
    public static final String Device_roi_edit = "roi_edit";
    public static final String Device_roi_del = "roi_del";

}
