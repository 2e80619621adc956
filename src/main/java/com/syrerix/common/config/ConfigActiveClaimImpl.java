/*
 * Declares string keys for data on expired users claiming an activity: a claim status entry, plus
 * install, activation, device binding, claim count and timing, and not-interested choices.
 * Interface fields are implicitly public static final, and each key's text equals its field name.
 */
package com.syrerix.common.config;

/**
 * describe: 过期用户领取活动
 */
public interface ConfigActiveClaimImpl {
    /** 保存激活领取状态*/
    String SP_ACTIVE_CLAIM_STATUS = "SP_ACTIVE_CLAIM_STATUS";

    /** APP安装时间(毫秒)*/
    String installAppTime = "installAppTime";
    /** APP注册时间(毫秒)*/
    String activateTime = "activateTime";
    /** APP用户是否为新用户*/
    String isNewUser = "isNewUser";
    /** APP用户激活的设备ID*/
    String pid = "pid";
    /** APP用户绑定设备时间(毫秒)*/
    String bindDeviceTime = "bindDeviceTime";
    /**
     * Key for whether a device was bound, stored next to bindDeviceTime.
     */
    String isBindDevice = "isBindDevice";
    /** APP用户领取奖励的次数*/
    String count = "count";
    /** APP用户首次领取奖励时间(毫秒)*/
    String claimTime = "claimTime";
    /**
     * Key text matches its name like the rest; nothing here limits count by it.
     */
    String maxCount = "maxCount";
    /** APP用户首次点击不感兴趣的时间*/
    String notInterestedTimeOne = "notInterestedTimeOne";
    /** APP用户是否选择过不感兴趣*/
    String isNotInterestedOne = "isNotInterestedOne";
    /** APP用户再次点击不感兴趣的时间*/
    String notInterestedTimeTow = "notInterestedTimeTow";
    /** APP用户是否选择过两次不感兴趣*/
    String isNotInterestedTow = "isNotInterestedTow";
}
