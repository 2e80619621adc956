/*
 * Exposes device, sharing, setting, OTA and live-view requests by passing each call to the
 * inherited mProtocol. Plain overloads hand responses to mBaseCallback unchanged. Overloads taking
 * a requestGeneration wrap mBaseCallback in a callback that stamps that number on the result. On
 * success it goes into Message.what, and for device requests a code is also put in the Message
 * bundle. On error the code is wrapped in LiveConfigError, RequestError or TmpAuthError together
 * with the number. This lets the receiver match a response to the call that issued it.
 */
package com.syrerix.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrerix.base.BasePresenter;
import com.syrerix.base.BaseProtocol;
import com.syrerix.base.BaseView;
import com.syrerix.bean.ReqCheckOtaBean;

import java.util.List;

public class DevicePresenter extends BasePresenter {
    /**
     * Bundle key under which taggedRequestCallback stores the device code on successful responses.
     */
    public static final String REQUEST_DEVICE_CODE = "request_device_code";

    public DevicePresenter(BaseView baseView) {
        super(baseView);
    }

    /**
     * Tags temporary-auth responses with the caller's generation. Errors keep the original code
     * inside TmpAuthError, and a null Message is passed on untagged.
     */
    private BaseProtocol.OnHttpCallback taggedTmpAuthCallback(final int requestGeneration) {
        return new BaseProtocol.OnHttpCallback() {
            @Override
            public void onHttpError(int reqType, String msg, Object code) {
                DevicePresenter.this.mBaseCallback.onHttpError(reqType, msg, new TmpAuthError(code, requestGeneration));
            }

            @Override
            public void onHttpSuccess(int reqType, Message message) {
                if (message != null) {
                    // Overwrites whatever what value the protocol layer set. For example,
                    // generation 7 makes message.what 7.
                    message.what = requestGeneration;
                }
                DevicePresenter.this.mBaseCallback.onHttpSuccess(reqType, message);
            }
        };
    }

    /**
     * Same tagging as the temp-auth wrapper, but errors are wrapped in LiveConfigError so the
     * receiver can tell the two request kinds apart.
     */
    private BaseProtocol.OnHttpCallback taggedLiveConfigCallback(final int requestGeneration) {
        return new BaseProtocol.OnHttpCallback() {
            @Override
            public void onHttpError(int reqType, String msg, Object code) {
                DevicePresenter.this.mBaseCallback.onHttpError(reqType, msg, new LiveConfigError(code, requestGeneration));
            }

            @Override
            public void onHttpSuccess(int reqType, Message message) {
                if (message != null) {
                    message.what = requestGeneration;
                }
                DevicePresenter.this.mBaseCallback.onHttpSuccess(reqType, message);
            }
        };
    }

    /**
     * Tags device requests with the generation and the device code. Errors carry both in
     * RequestError, and successes carry the code in the Message bundle.
     */
    private BaseProtocol.OnHttpCallback taggedRequestCallback(final int requestGeneration, final String devicesCode) {
        return new BaseProtocol.OnHttpCallback() {
            @Override
            public void onHttpError(int reqType, String msg, Object code) {
                DevicePresenter.this.mBaseCallback.onHttpError(reqType, msg, new RequestError(code, requestGeneration, devicesCode));
            }

            @Override
            public void onHttpSuccess(int reqType, Message message) {
                if (message != null) {
                    message.what = requestGeneration;
                    // Message.getData() creates an empty Bundle when none is set, so putString
                    // always has a target.
                    Bundle data = message.getData();
                    data.putString(DevicePresenter.REQUEST_DEVICE_CODE, devicesCode);
                }
                DevicePresenter.this.mBaseCallback.onHttpSuccess(reqType, message);
            }
        };
    }

    /**
     * The plain forwarders pass their arguments through unchanged and report straight to
     * mBaseCallback, without generation tagging.
     */
    public void AdReq(String accessToken, String sn, String type) {
        this.mProtocol.AdReq(this.mBaseCallback, accessToken, sn, type);
    }

    public void AdShow(String accessToken, String recordId, String sn) {
        this.mProtocol.AdShow(this.mBaseCallback, accessToken, recordId, sn);
    }

    public void alertSettingModify(String accessToken, String shadow, int ability, String time) {
        this.mProtocol.alertSettingModify(this.mBaseCallback, accessToken, shadow, ability, time);
    }

    public void apiMqttIsOnLine(String accessToken, String sn, String topic) {
        this.mProtocol.apiMqttIsOnLine(this.mBaseCallback, accessToken, sn, topic);
    }

    /**
     * Tagged overload: the device code reported back is the sn argument.
     */
    public void apiMqttIsOnLine(String accessToken, String sn, String topic, int requestGeneration) {
        this.mProtocol.apiMqttIsOnLine(taggedRequestCallback(requestGeneration, sn), accessToken, sn, topic);
    }

    public void apiMqttSendSetting(String accessToken, String sn, String cmd) {
        this.mProtocol.apiMqttSendSetting(this.mBaseCallback, accessToken, sn, cmd);
    }

    public void apiMqttSendSetting(String accessToken, String sn, String cmd, int requestGeneration) {
        this.mProtocol.apiMqttSendSetting(taggedRequestCallback(requestGeneration, sn), accessToken, sn, cmd);
    }

    public void apiServerWatching(String accessToken, String sn, String req) {
        this.mProtocol.apiServerWatching(this.mBaseCallback, accessToken, sn, req);
    }

    /**
     * Here the req argument, not sn, is passed as the device code placed in the response and in
     * RequestError.
     */
    public void apiServerWatching(String accessToken, String sn, String req, int requestGeneration) {
        this.mProtocol.apiServerWatching(taggedRequestCallback(requestGeneration, req), accessToken, sn, req);
    }

    public void cancelShare(String accessToken, String shareId) {
        this.mProtocol.cancelShare(this.mBaseCallback, accessToken, shareId);
    }

    public void cancelUpdate(String accessToken, String sn) {
        this.mProtocol.cancelUpdate(this.mBaseCallback, accessToken, sn);
    }

    public void checkOta(String accessToken, ReqCheckOtaBean reqCheckOtaBean) {
        this.mProtocol.checkOta(this.mBaseCallback, accessToken, reqCheckOtaBean);
    }

    public void createShareVideo(String accessToken, String eventId, Integer recode) {
        this.mProtocol.createShareVideo(this.mBaseCallback, accessToken, eventId, recode);
    }

    public void getA9VideoConf(String accessToken, String sn) {
        this.mProtocol.getA9VideoConf(this.mBaseCallback, accessToken, sn);
    }

    public void getA9VideoConf(String accessToken, String sn, int requestGeneration) {
        this.mProtocol.getA9VideoConf(taggedLiveConfigCallback(requestGeneration), accessToken, sn);
    }

    /**
     * An empty version is replaced by a fixed default, but an empty access token then clears the
     * version to an empty string whatever was passed. The second check wins because it runs last.
     */
    public void getDevSer(String accessToken, String sn, String version) {
        if (TextUtils.isEmpty(version)) {
            version = "3467aaac22fc04f30b019cbd4f69e9d4";
        }
        if (TextUtils.isEmpty(accessToken)) {
            version = "";
        }
        this.mProtocol.getDevSer(this.mBaseCallback, accessToken, sn, version);
    }

    public void getDeviceByCode(String accessToken, String sn) {
        this.mProtocol.getDeviceByCode(this.mBaseCallback, accessToken, sn);
    }

    public void getDeviceByCode(String accessToken, String sn, int requestGeneration) {
        this.mProtocol.getDeviceByCode(taggedRequestCallback(requestGeneration, sn), accessToken, sn);
    }

    public void getDevicesListByType(String accessToken, String cateId, String keyword) {
        this.mProtocol.getDevicesListByType(this.mBaseCallback, accessToken, cateId, keyword);
    }

    public void getDoNotCloudBatch(String accessToken) {
        this.mProtocol.getDoNotCloudBatch(this.mBaseCallback, accessToken);
    }

    public void getModle(String accessToken, String sn, String checkcode) {
        this.mProtocol.getModle(this.mBaseCallback, accessToken, sn, checkcode);
    }

    /**
     * Passes a null device code, so a successful Message carries null under REQUEST_DEVICE_CODE
     * and RequestError.devicesCode is null.
     */
    public void getModle(String accessToken, String sn, String checkcode, int requestGeneration) {
        this.mProtocol.getModle(taggedRequestCallback(requestGeneration, null), accessToken, sn, checkcode);
    }

    public void getNewVersion(String accessToken, String sn) {
        this.mProtocol.getNewVersion(this.mBaseCallback, accessToken, sn);
    }

    public void getTmpAuthToken(String accessToken, String code, String scope) {
        this.mProtocol.getTmpAuthToken(this.mBaseCallback, accessToken, code, scope);
    }

    /**
     * Errors from this overload arrive wrapped in TmpAuthError rather than as the raw code.
     */
    public void getTmpAuthToken(String accessToken, String code, String scope, int requestGeneration) {
        this.mProtocol.getTmpAuthToken(taggedTmpAuthCallback(requestGeneration), accessToken, code, scope);
    }

    public void getSettingByUser(String accessToken, String sn, String jsons) {
        this.mProtocol.getSettingByUser(this.mBaseCallback, accessToken, sn, jsons);
    }

    public void getSettingList(String accessToken, String sn) {
        this.mProtocol.getSettingList(this.mBaseCallback, accessToken, sn);
    }

    public void getSettingListByType(String accessToken, String sn, List<String> shadows) {
        this.mProtocol.getSettingListByType(this.mBaseCallback, accessToken, sn, shadows);
    }

    public void getShareCode(String accessToken, String sn, String type) {
        this.mProtocol.getShareCode(this.mBaseCallback, accessToken, sn, type);
    }

    public void getShareList(String accessToken) {
        this.mProtocol.getShareList(this.mBaseCallback, accessToken);
    }

    public void getShareListByCode(String accessToken, String token) {
        this.mProtocol.getShareListByCode(this.mBaseCallback, accessToken, token);
    }

    public void getLiveViewCfg(String token, String sn, String streamLevel, String resolution) {
        this.mProtocol.getLiveViewCfg(this.mBaseCallback, token, sn, streamLevel, resolution);
    }

    /**
     * Shares the live-config wrapper with getA9VideoConf's tagged overload, so both report errors
     * as LiveConfigError.
     */
    public void getLiveViewCfg(String token, String sn, String streamLevel, String resolution, int requestGeneration) {
        this.mProtocol.getLiveViewCfg(taggedLiveConfigCallback(requestGeneration), token, sn, streamLevel, resolution);
    }

    public void mdfDevVersion(String accessToken, String sn, String version) {
        this.mProtocol.mdfDevVersion(this.mBaseCallback, accessToken, sn, version);
    }

    public void paramSettingModify(String accessToken, String shadow, int ability, String alertTime, String recordTime) {
        this.mProtocol.paramSettingModify(this.mBaseCallback, accessToken, shadow, ability, alertTime, recordTime);
    }

    public void reNameDevice(String accessToken, String sn, String name) {
        this.mProtocol.reNameDevice(this.mBaseCallback, accessToken, sn, name);
    }

    public void settingModify(String accessToken, String shadow, String alert, String vol, String flip, String nh, String nb, String record) {
        this.mProtocol.settingModify(this.mBaseCallback, accessToken, shadow, alert, vol, flip, nh, nb, record);
    }

    public void shareDevices(String accessToken, String sn) {
        this.mProtocol.shareDevices(this.mBaseCallback, accessToken, sn);
    }

    public void unbindDevices(String accessToken, String sn) {
        this.mProtocol.unbindDevices(this.mBaseCallback, accessToken, sn);
    }

    /**
     * Error payload for live-config requests: the untouched protocol error code plus the
     * generation of the call.
     */
    public static final class LiveConfigError {
        public final Object code;
        public final int requestGeneration;

        LiveConfigError(Object code, int requestGeneration) {
            this.code = code;
            this.requestGeneration = requestGeneration;
        }
    }

    /**
     * Error payload for tagged device requests. devicesCode is whatever the overload supplied,
     * which may be sn, req or null.
     */
    public static final class RequestError {
        public final Object code;
        public final String devicesCode;
        public final int requestGeneration;

        RequestError(Object code, int requestGeneration, String devicesCode) {
            this.code = code;
            this.requestGeneration = requestGeneration;
            this.devicesCode = devicesCode;
        }
    }

    /**
     * Error payload for tagged temporary-auth requests, holding the original code and the
     * generation.
     */
    public static final class TmpAuthError {
        public final Object code;
        public final int requestGeneration;

        TmpAuthError(Object code, int requestGeneration) {
            this.code = code;
            this.requestGeneration = requestGeneration;
        }
    }
}
