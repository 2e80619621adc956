/*
 * Records the ad lifecycle events request, load success, show, click and reward for statistics,
 * and sends each one to the AdLogger singleton. Each event has its own per-instance flag. The
 * first event of a kind after a reset goes to the matching "first" logger method, and later events
 * of that kind go to the plain method. clearSatus resets the flags so the next ad cycle logs
 * "first" events again. Every logging method, error logging included, returns early when
 * isUpdateLogBoolean is false; that field starts out true.
 */
package com.welnolor.sdk;

import android.content.Context;

import com.welnolor.sdk.dto.SourceVO;

/**
 * 广告回调基类
 */
public abstract class AdLogBase {
    /** 广告请求标识 */
    protected boolean requestBoolean = false;
    /** 广告加载成功标识 */
    protected boolean loadSuccessBoolean = false;
    /** 广告展示标识 */
    protected boolean showBoolean = false;
    /** 广告点击标识 */
    protected boolean clickBoolean = false;
    /** 奖励发放标识 */
    protected boolean rewardBoolean = false;
    /** 数据是否更新至服务端 */
    protected boolean isUpdateLogBoolean = true;

    /**
     * 清空广告状态标识
     */
    protected void clearSatus(){
        // Resets only the five event flags and leaves isUpdateLogBoolean as it is, so the next
        // call of each log method reports a first event again.
        requestBoolean = false;
        loadSuccessBoolean = false;
        showBoolean = false;
        clickBoolean = false;
        rewardBoolean = false;
    }

    /**
     * 调用广告点击统计
     */
    protected void clickLogs(Context context,String adType,String adPosition,String resultCode,SourceVO sourceVO){
        // This return comes before clickBoolean is touched, so a click made while uploading is
        // disabled does not use up the first-click slot.
        if(!isUpdateLogBoolean){
            return;
        }
        // A null sourceVO sends a null source id to the logger instead of failing.
        String sourceId = null;
        if(sourceVO != null){
            sourceId = sourceVO.getId();
        }
        // For example, three clicks after a reset give one logFirstClick entry and two logClick
        // entries.
        if(!clickBoolean) {
            clickBoolean = true;
            AdLogger.getInstance().logFirstClick(context,adType,adPosition,resultCode,sourceId);
        }else {
            AdLogger.getInstance().logClick(context,adType,adPosition,resultCode,sourceId);
        }
    }

    /**
     * 调用广告填充统计
     */
    protected void loadSuccessLogs(Context context,String adType,String adPosition,String resultCode,SourceVO sourceVO){
        if(!isUpdateLogBoolean){
            return;
        }
        String sourceId = null;
        if(sourceVO != null){
            sourceId = sourceVO.getId();
        }
        // Same first-or-repeat rule as for clicks, kept by its own flag.
        if(!loadSuccessBoolean) {
            loadSuccessBoolean = true;
            AdLogger.getInstance().logFirstLoadSuccess(context,adType,adPosition,resultCode,sourceId);
        }else {
            AdLogger.getInstance().logLoadSuccess(context,adType,adPosition,resultCode,sourceId);
        }
    }

    /**
     * 调用广告请求统计
     */
    protected void requestLogs(Context context,String adType,String adPosition,String resultCode,SourceVO sourceVO){
        if(!isUpdateLogBoolean){
            return;
        }
        String sourceId = null;
        if(sourceVO != null){
            sourceId = sourceVO.getId();
        }
        // The flag for requests is separate, so a first request and a first load can both be
        // logged in the same cycle.
        if(!requestBoolean) {
            requestBoolean = true;
            AdLogger.getInstance().logFirstRequest(context,adType,adPosition,resultCode,sourceId);
        }else {
            AdLogger.getInstance().logRequest(context,adType,adPosition,resultCode,sourceId);
        }
    }

    /**
     * 调用发放奖励统计
     */
    protected void rewardLogs(Context context,String adType,String adPosition,String resultCode,SourceVO sourceVO){
        if(!isUpdateLogBoolean){
            return;
        }
        String sourceId = null;
        if(sourceVO != null){
            sourceId = sourceVO.getId();
        }
        // Rewards follow the same first-or-repeat split.
        if(!rewardBoolean) {
            rewardBoolean = true;
            AdLogger.getInstance().logFirstReward(context,adType,adPosition,resultCode,sourceId);
        }else {
            AdLogger.getInstance().logReward(context,adType,adPosition,resultCode,sourceId);
        }
    }
    /**
     * 调用错误日志统计
     */
    protected void sendErrorLogs(Context context,String adType,String adPosition, String code, String errorText,SourceVO sourceVO){
        if(!isUpdateLogBoolean){
            return;
        }
        // Errors have no flag, so every call is logged. The whole SourceVO is passed instead of
        // its id. The position is sent twice: once joined with the code, as in "banner#404", and
        // once on its own.
        AdLogger.getInstance().logError(context,adType,adPosition + "#" + code,errorText,adPosition,sourceVO);
    }

    /**
     * 调用广告曝光统计
     */
    protected void showLogs(Context context,String adType,String adPosition, String resultCode,SourceVO sourceVO){
        if(!isUpdateLogBoolean){
            return;
        }
        String sourceId = null;
        if(sourceVO != null){
            sourceId = sourceVO.getId();
        }
        // Shows follow the same first-or-repeat split.
        if(!showBoolean) {
            showBoolean = true;
            AdLogger.getInstance().logFirstShow(context,adType,adPosition,resultCode,sourceId);
        }else {
            AdLogger.getInstance().logShow(context,adType,adPosition,resultCode,sourceId);
        }
    }
}
