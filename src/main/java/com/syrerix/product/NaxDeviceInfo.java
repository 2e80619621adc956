/*
 * Room entity mapping one row of table t_nax_dev_info: a device's model, its lookup identifier and
 * its audio, video, playback, PTZ, flip and MQTT capabilities. Every capability field is a boxed
 * Integer or Boolean that defaults to null, so an unknown value stays distinct from 0 or false,
 * and Room stores the Booleans as INTEGER 0/1. NaxDeviceInfoDao reads and inserts these rows. The
 * column names here must match the table definition and the validation map in
 * NaxDeviceInfoDb_Impl.
 */
package com.syrerix.product;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "t_nax_dev_info")
public class NaxDeviceInfo {
    /**
     * With autoGenerate, an id left at 0 on insert is replaced by a SQLite-assigned value, so new
     * objects need not set it.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "model")
    public String model; // 型号

    /**
     * No unique index exists on this column, so several rows may share an identifier, and
     * getByIdentifier then returns just one of them.
     */
    @ColumnInfo(name = "identifier")
    public String identifier = null; // 查询时的key

    @ColumnInfo(name = "p2p")
    public Integer p2p = null;

    @ColumnInfo(name = "location")
    public Integer location = null;

    /**
     * Null, true and false are three separate states; unboxing without a null check throws a
     * NullPointerException.
     */
    @ColumnInfo(name = "is_audio_play_enable")
    public Boolean isAudioPlayEnable = null; // 是否可以播放音频

    @ColumnInfo(name = "is_audio_play_now")
    public Boolean isAudioPlayNow = null; // 是否需要开始播放音频

    @ColumnInfo(name = "audio_play_type")
    public Integer audioPlayType = null; // 音频播放格式

    @ColumnInfo(name = "audio_play_channel")
    public Integer audioPlayChannel = null; // 通道数量1，2

    @ColumnInfo(name = "audio_play_sample_rate")
    public Integer audioPlaySampleRate = null; // 采样率

    @ColumnInfo(name = "audio_play_bits")
    public Integer audioPlayBits = null; // 8,16,32，位数

    @ColumnInfo(name = "is_audio_send_enable")
    public Boolean isAudioSendEnable = null; // 是否可以发送音频

    @ColumnInfo(name = "audio_send_type")
    public Integer audioSendType = null; // 声音发送格式

    @ColumnInfo(name = "audio_send_channel")
    public Integer audioSendChannel = null;

    @ColumnInfo(name = "audio_send_sample_rate")
    public Integer audioSendSampleRate = null; // 采样率

    @ColumnInfo(name = "audio_send_bits")
    public Integer audioSendBits = null; // 使用的位数

    @ColumnInfo(name = "is_video_play_enable")
    public Boolean isVideoPlayEnable = null; // 是否可以播放视频

    @ColumnInfo(name = "video_play_type")
    public Integer videoPlayType = null; // 视频播放格式 h264等

    @ColumnInfo(name = "video_play_width")
    public Integer videoPlayWidth = null;

    @ColumnInfo(name = "video_play_height")
    public Integer videoPlayHeight = null; // 视频播放高度

    @ColumnInfo(name = "video_play_fps")
    public Integer videoPlayFps = null; // 视频播放帧率

    @ColumnInfo(name = "is_video_send_enable")
    public Boolean isVideoSendEnable = null; // 允许发送视频

    @ColumnInfo(name = "video_send_type")
    public Integer videoSendType = null; // 视频格式

    @ColumnInfo(name = "video_send_width")
    public Integer videoSendWidth = null; // 宽度

    @ColumnInfo(name = "video_send_height")
    public Integer videoSendHeight = null; // 高度

    @ColumnInfo(name = "video_send_fps")
    public Integer videoSendFps = null; // 帧率

    @ColumnInfo(name = "allow_sdcard_review")
    public Boolean allowSdcardReview = null; // 允许连接sdcard回放

    @ColumnInfo(name = "allow_cloud_review")
    public Boolean allowCloudReview = null; // 允许云回放

    @ColumnInfo(name = "audio_record_mute")
    public Boolean audioRecordMute = null; // 录像是否静音

    @ColumnInfo(name = "is_ptz_exist")
    public Boolean isPtzExist = null; // ptz摄像头

    /**
     * The field names differ from their column names here, so SQL queries must use
     * is_flip_v_enable and is_flip_h_enable.
     */
    @ColumnInfo(name = "is_flip_v_enable")
    public Boolean canBeFlippedVertical = null; // 垂直翻转

    @ColumnInfo(name = "is_flip_h_enable")
    public Boolean canBeFlippedHorizontal = null; // 水平翻转

    @ColumnInfo(name = "is_mqtt_exist")
    public Boolean hasMQTT = null;

    /**
     * Prints only id, so two rows with different contents but the same id print identically.
     */
    @Override
    public String toString() {
        return "NaxDeviceInfo{" +
                "id=" + id +
                '}';
    }
}
