/*
 * Wraps the SyrerixRtcEngine singleton for callers that pass device ids or fastjson parameter
 * objects. Each method logs the request under one tag, checks a few arguments, and forwards the
 * call to the engine. The class keeps no state of its own: per-device listeners are adapters built
 * here and registered inside the engine under a device id. Live events are repackaged as
 * MessageBackBean objects tagged with METHOD_* codes. Playback events are passed through behind
 * null guards. Channel-aware playback calls are found by reflection and fall back to the older
 * engine overloads, and device discovery reports its result through EventBus rather than a return
 * value.
 */
package com.syrerix.common.sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.util.LogUtil;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SyrerixSdkUtil {


    /**
     * Every log call in the class uses this tag (updateFactor repeats the same literal). The
     * METHOD_* codes below are offsets from 10000, so for example METHOD_ERROR is 10000 + 7 =
     * 10007. They are written into MessageBackBean.method by the live listener adapter.
     */
    private static final String TAG = "jsLog";
    /**
     * 下发给H5返回内容的基码
     */
    private static final int METHOD_BASE = 10000;
    /**
     * 设备ip和端口
     */
    private static final int METHOD_ADDRESS = METHOD_BASE + 1;
    /**
     * 视频流开始
     */
    private static final int METHOD_STREAM_START = METHOD_BASE + 2;
    /**
     * 视频流停止
     */
    private static final int METHOD_STREAM_STOP = METHOD_BASE + 3;
    /**
     * 接收设备端发送过来的内容
     */
    private static final int METHOD_MESSAGE = METHOD_BASE + 4;
    /**
     * 回放通道注册
     */
    private static final int METHOD_PLAYBACK_REGISTER = METHOD_BASE + 5;
    /**
     * 双摄照片回调
     */
    private static final int METHOD_PLAYBACK_PHOTO_DATA = METHOD_BASE + 6;

    /**
     * 错误
     */
    private static final int METHOD_ERROR = METHOD_BASE + 7;

    /**
     * Uses Class.getMethod, so only public methods, including inherited ones, are found, and the
     * parameter types must match exactly: Integer.class and int.class are different signatures.
     * Only NoSuchMethodException is turned into false.
     */
    private static boolean hasMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            clazz.getMethod(name, parameterTypes);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * Calls an engine method by name so this class works whether or not SyrerixRtcEngine declares
     * it. Returns false only when the method is absent, which tells callers to use the legacy
     * overload. If the method exists but the call throws, the failure is logged and true is still
     * returned, so callers never retry through the legacy path.
     */
    private boolean invokeOptionalPlaybackMethod(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // The engine instance is fetched on every call. The parameterTypes array must match
            // the engine's declared signature exactly, and the args are then spread into
            // Method.invoke.
            SyrerixRtcEngine.class.getMethod(methodName, parameterTypes).invoke(SyrerixRtcEngine.instance(), args);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Exception e) {
            LogUtil.w(TAG, "调用可选双摄回放 API 失败 " + methodName + ": " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true only when all four signatures exist: the three engine methods that take an
     * extra Integer channel, and the five-argument listener callback. The checks stop at the first
     * one that is missing. The engine signatures are the same ones the channel overloads of
     * getSdcardMediaFileInfo, startSdcardMediaStream and stopSdcardMediaStream try to reach.
     */
    public boolean isChannelAwarePlaybackSupported() {
        if (!hasMethod(SyrerixRtcEngine.class, "getDeviceSdcardMediaFileInfo", String.class, String.class, Integer.class)) {
            return false;
        }
        if (!hasMethod(SyrerixRtcEngine.class, "startDeviceSdcardMediaStream",
                String.class, String.class, Integer.class, Integer.class, Integer.class)) {
            return false;
        }
        if (!hasMethod(SyrerixRtcEngine.class, "stopDeviceSdcardMediaStream",
                String.class, String.class, Integer.class, Integer.class)) {
            return false;
        }
        // The length parameter is checked as primitive short.class, while type and frameId are
        // checked as boxed Integer.class, matching the five-argument callback declared in
        // setPlaybackListener.
        return hasMethod(ISyrerixPlaybackListener.class, "onDevicePlaybackMediaStreamData",
                String.class, byte[].class, short.class, Integer.class, Integer.class);
    }

    /**type = "registerDevice"
     * 注册设备<br>
     * type，设备类型，方案厂商提供，不能为空
     * plm，平台id, 在云平台注册的id, 不能为空
     * devId，全球唯一id, 不能为空
     * secret密钥，方案厂商提供，不能为空
     * pbmk 加密盐 方案提供
     * dev_config p2p配置 ，不为空
     * @return 注册成功返回0，参数缺失返回-1
     */
    public int registerDevice(Boolean online, String depm, String pbmk,String dev_id,String secret,String ip, Map<String,Object> models){

        LogUtil.d(TAG, "native-registerDevice");
        // dev_id and models are required in every mode, so a null in either returns -1 before the
        // engine is touched.
        if( dev_id == null || models == null) return -1;
        // When online is false, ip, depm, pbmk and secret are also required. For example,
        // online=true with ip=null passes, while online=false with ip=null returns -1. The online
        // flag must not be null, because !online unboxes it.
        if(!online&&(ip == null || depm == null|| pbmk== null|| secret== null)) return -1;
        // The engine takes the arguments in a different order from this method: models first, and
        // online and ip last.
        SyrerixRtcEngine.instance().registerDevice(models, depm, pbmk, dev_id, secret, online, ip);
        return 0;
    }

    /**
     * 打开连接 方案一
     * sparams = {
     *                    ip: "192.168.1.119",
     *                    port: 80,
     *                    devId: "324234",
     *                    timeout: 5 * 1000
     *                }
     * type = "openConnection"
     * 如果网络IP端口参数开启连接，打开网络，确认连接，
     * 如果没有ip， 端口参数开启连接，有可能是p2p 或者 AP模式
     *
     * @param devId
     * @param ip
     * @param port
     * @param p2pType
     */
    public int  openConnection(String devId, String ip, int port,int p2pType,float factor) {

        LogUtil.d(TAG, "native-openConnection");
        // The play mode is set to PLAY_MODE_LIVE before connect, so the engine already has the mode when the
        // connection starts. No argument is checked, and the result is always 0.
        SyrerixRtcEngine.instance().setDevicePlayMode(devId, SyrerixRtcEngine.PLAY_MODE_LIVE);
        // factor is handed through unchanged. updateFactor can later send a new value for the same
        // id.
        SyrerixRtcEngine.instance().connect(ip, port, devId, p2pType, factor);
        return 0;
    }


    /**
     * 获取设备实时流量 参数
     *
     * @param devId
     */
    public int getDeviceBps(String devId) {
        // A null id returns -1 without asking the engine. Otherwise the engine's bytes-per-second
        // value is logged and returned as is.
        if (devId == null) {
            return -1;
        }

        int deviceBps = SyrerixRtcEngine.instance().getDeviceBytesPerSecond(devId);
        LogUtil.d(TAG, "native-getDeviceBps=" + deviceBps);

        return deviceBps;
    }

    /**
     * 设置设备视频翻转状态
     *
     * @param devId
     * @param isFlip 翻转状态
     */
    public void setDeviceVideoMirrorFlip(String devId, int isFlip) {
        LogUtil.d(TAG, "native-请求设置设备视频翻转状态" + isFlip);
        // Like the other setters here, the engine takes the value first and the device id second,
        // the reverse of this method's parameters.
        SyrerixRtcEngine.instance().setDeviceVideoFlipUpDown(isFlip, devId);
    }

    /**
     * 设置设备视频清晰度
     *
     * @param grade 视频清晰度：1标清;2:高清
     */
    public void setDeviceVideoGrade(String devId, int grade) {
        LogUtil.d(TAG, "native-请求设置设备视频清晰度" + grade);
        // Forwarded without checking grade or devId.
        SyrerixRtcEngine.instance().setDeviceVideoHD(grade, devId);
    }


    /**
     * 设置设备IrLed状态
     *
     * @param ir 0：自动 1：白光灯 2：红外灯 3：灯关闭
     */
    public void setDeviceIrLed(String devId, int ir) {
        LogUtil.d(TAG, "native-请求设置设备IrLed状态" + ir);
        // ir is passed through without a range check.
        SyrerixRtcEngine.instance().setDeviceIrLed(ir, devId);
    }

    /**
     * 设置设备白炽灯状态
     *
     * @param isOn 1:开启 其他:关闭
     */
    public void setDeviceLedEI(String devId, int isOn) {
        LogUtil.d(TAG, "native-请求设置设备白炽灯状态");
        // isOn is not included in the log line, unlike the neighbouring setters.
        SyrerixRtcEngine.instance().setDeviceLedEI(isOn, devId);
    }


    /**
     * 设置设备消息回调
     *
     * @param devId
     * @param liveListener
     */


    public int setDeviceMessageCallback(String devId, INaxLiveListener liveListener) {
        LogUtil.d(TAG, "native-setDeviceMessageCallback");
        // The id is checked before the adapter is built. liveListener is not checked here; the
        // adapter captures it and calls it on each engine event.
        if (devId == null) {
            return -1;
        }
        // The adapter turns the engine's raw callbacks into the caller's bean-based callbacks, so
        // the caller sees METHOD_* codes instead of engine types.
        ISyrerixLiveListener syrerixLiveListener = new ISyrerixLiveListener() {
            @Override
            public void onError(int code) {
                // The engine's onError gives only a code, so the device id comes from the outer
                // call's captured devId. The bean carries method 10007 and that code.
                MessageBackBean messageBackBean = new MessageBackBean();
                messageBackBean.setMethod(METHOD_ERROR);
                messageBackBean.setDevId(devId);
                messageBackBean.setCode(code);
                LogUtil.e(TAG,"p2p-->onError:"+code);
                liveListener.onError(messageBackBean);

            }

            @Override
            public void onDeviceAddress(String ip) {
                // The address string is stored in the bean's devId field, with method
                // METHOD_ADDRESS (10001) and a fixed msg text.
                LogUtil.i(TAG, "p2p-->设备地址:" + ip);
                MessageBackBean messageBackBean = new MessageBackBean();
                messageBackBean.setMethod(METHOD_ADDRESS);
                messageBackBean.setDevId(ip);
                messageBackBean.setMsg("device address");
                liveListener.onDeviceAddress(messageBackBean);
            }

            @Override
            public void onLiveStreamStart(String devId) {
                LogUtil.e(TAG,"p2p-->onLiveStreamStart:");
                MessageBackBean messageBackBean = new MessageBackBean();
                messageBackBean.setMethod(METHOD_STREAM_START);
                messageBackBean.setDevId(devId);
                liveListener.onLiveStreamStart(messageBackBean);
            }

            @Override
            public void onLiveStreamStop(String devId) {
                // Stop uses method METHOD_STREAM_STOP (10003), mirroring start's 10002.
                LogUtil.e(TAG,"p2p-->onLiveStreamStop:");
                MessageBackBean messageBackBean = new MessageBackBean();
                messageBackBean.setMethod(METHOD_STREAM_STOP);
                messageBackBean.setDevId(devId);
                liveListener.onLiveStreamStop(messageBackBean);

            }

            @Override
            public void onDeviceMessage(Map<String, Object> map, String devId) {
                // A null map from the engine is replaced by a one-entry map {msg: "device
                // connected"}, so the caller's onDeviceMessage never receives null. The map and id
                // are forwarded raw, without a bean.
                if (map == null) {
                    map = new HashMap<>();
                    map.put("msg", "device connected");
                }
                LogUtil.e(TAG,"p2p-->onDeviceMessage:"+ map);
                liveListener.onDeviceMessage(map, devId);
            }

            @Override
            public void onDevicePlaybackChannelRegister() {
                LogUtil.e(TAG,"p2p-->onDevicePlaybackChannelRegister:");
                liveListener.onDevicePlaybackChannelRegister();
            }

            @Override
            public void onDevicePlaybackPhotoData(int cmd, String devId, String photoData) {
                LogUtil.e(TAG,"p2p-->onDevicePlaybackPhotoData:");
                liveListener.onDevicePlaybackPhotoData(cmd, devId, photoData);

            }
        };

        // The adapter is registered under the caller's devId, and the method returns 0 once the id
        // is non-null.
        SyrerixRtcEngine.instance().setLiveListener(devId, syrerixLiveListener);
        return 0;
    }


    /**
     * type = "closeConnection"
     * 关闭连接
     *
     * @param devId
     */
    public int  closeConnection(String devId) {
        LogUtil.d(TAG, "native-closeConnection");
        // TextUtils.isEmpty treats both null and "" as empty, so either returns -1.
        if(TextUtils.isEmpty(devId)) return -1;
        SyrerixRtcEngine.instance().disconnect(devId);
        return 0;
    }

    /**
     * 注销设备
     */
    public void unregisterDevice(String devId) {
        LogUtil.d(TAG, "native-unregisterDevice");
        // No id check here, unlike closeConnection.
        SyrerixRtcEngine.instance().unregisterDevice(devId);
    }


    /**
     * 发送命令
     *
     * @param devId
     * @param msg
     */
    public int sendDeviceMessage(String devId, String msg) {
        // A null id gives -1. An empty id, or a null or empty msg, gives -2. For example, (null,
        // "x") returns -1, ("", "x") returns -2, and ("d1", "") returns -2.
        if (devId == null) {
            return -1;
        }

        if(TextUtils.isEmpty(devId) || TextUtils.isEmpty(msg))return -2;

        SyrerixRtcEngine.instance().sendDeviceMessage(devId, msg);
        return 0;
    }


    /**
     * 设置设备AP密码
     * @param devId
     * @param apPwd
     */
    public int setDeviceApPwd(String devId, String apPwd) {
        // The log line is written before validation, so rejected passwords are still logged as
        // requests. devId is not checked.
        LogUtil.d(TAG, "native-请求设置设备AP密码");
        // Accepted lengths are 8 to 36 inclusive. A 7-character password returns -2, a
        // 37-character one returns -3, and 8 or 36 characters are forwarded with 0.
        if (TextUtils.isEmpty(apPwd)) {
            return -1;
        }
        if(8> apPwd.length())   {
            return -2;
        }
        if(36 < apPwd.length())   {
            return -3;
        }

        SyrerixRtcEngine.instance().setDeviceApPwd(apPwd, devId);
        return 0;
    }



    /**
     * 设置内窥镜设备翻转
     *
     * @param devId
     * @param type 1 垂直 2水平
     */
    public void setDeviceEndoscopeFlip(String devId, Integer type) {
        // type is passed as an Integer without a null or range check.
        SyrerixRtcEngine.instance().setDeviceEndoscopeFlip(type, devId);
    }


    /**
     * 设置设备关机
     *
     * @param pbmk 包含devId的参数
     */
    public void setDevicePowerOff(JSONObject pbmk) {
        // A null object, or one without a devId key, is ignored silently, with no log and no
        // result.
        if (pbmk == null) {
            return;
        }

        if (pbmk.containsKey("devId")) {
            String devId = pbmk.getString("devId");
            SyrerixRtcEngine.instance().setDevicePowerOff(devId);
        }
    }

    /**
     * 设置设备云台状态
     *
     * @param devId
     * @param ptz 云台状态
     */
    public void setDevicePtzStatus(String devId, int ptz) {
        // ptz is forwarded unchecked, value first and id second.
        LogUtil.d(TAG, "native-请求设置设备云台状态" + ptz);
        SyrerixRtcEngine.instance().setDevicePtzStatus(ptz, devId);
    }



    /**
     * 设置设备RF433M状态
     *
     * @param isOn 1:开启 其他:关闭
     */
    public void setDeviceRf433MStatus(String devId, int isOn) {
        // Only the requested value is logged, not the device id.
        LogUtil.d(TAG, "native-请求设置设备RF433M状态" + isOn);
        SyrerixRtcEngine.instance().setDeviceRf433MStatus(isOn, devId);
    }


    /**
     * 格式化设备SD卡
     *
     * @param devId
     */
    public void setDeviceSdcardFormat(String devId) {
        // Forwarded without checking devId.
        LogUtil.d(TAG, "native-请求格式化设备SD卡");
        SyrerixRtcEngine.instance().setDeviceSdcardFormat(devId);
    }

    /**
     * 切换摄像头
     *
     * @param pbmk
     */
    public void setDeviceSwitchCamera(JSONObject pbmk) {
        String  id = pbmk.getString("devId");
        // camId defaults to 0 when the key is absent. When present, it is read with getIntValue.
        int cam = 0;
        if(pbmk.containsKey("camId")){
             cam = pbmk.getIntValue("camId");
        }
        SyrerixRtcEngine.instance().setDeviceSwitchCamera(cam,id);
    }



    /**
     * 设置直播流模式
     *
     * @param devId
     * @param mode  1是主码流，2是次码流
     */
    public void setLiveStreamMode(String devId, int mode) {
        LogUtil.d(TAG, "native-请求设置设备直播流模式" + mode);
        // mode is not range-checked before forwarding.
        SyrerixRtcEngine.instance().setDeviceLiveStreamMode(mode, devId);
    }

    /**
     * 设置设备从直播切换到回放
     *
     * @param devId
     */
    public void setPlaybackFromLive(String devId) {
        LogUtil.d(TAG, "native-请求设置设备从直播切换到回放");
        // A single engine call with no check of devId.
        SyrerixRtcEngine.instance().setPlaybackFromLive(devId);
    }

    /**
     * Looked up by reflection with a primitive boolean parameter. The result is true only when the
     * engine method exists and returns Boolean true. A missing method, a non-Boolean result or any
     * thrown exception all give false. Unlike invokeOptionalPlaybackMethod, there is no fallback
     * call.
     */
    public boolean setPlaybackDualStream(String devId, boolean enabled) {
        LogUtil.d(TAG, "native-playback双路流式 " + enabled);
        try {
            Object result = SyrerixRtcEngine.class.getMethod("setPlaybackDualStream", String.class, boolean.class)
                    .invoke(SyrerixRtcEngine.instance(), devId, enabled);
            if (result instanceof Boolean) {
                return (boolean) result;
            }
            return false;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Exception e) {
            LogUtil.w(TAG, "设置双路流式失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same reflective pattern as setPlaybackDualStream, for the single-lane switch. Absence, a
     * non-Boolean result or a failure all read as false.
     */
    public boolean setPlaybackSingleLane(String devId, boolean enabled) {
        LogUtil.d(TAG, "native-playback单路 " + enabled);
        try {
            Object result = SyrerixRtcEngine.class.getMethod("setPlaybackSingleLane", String.class, boolean.class)
                    .invoke(SyrerixRtcEngine.instance(), devId, enabled);
            if (result instanceof Boolean) {
                return (boolean) result;
            }
            return false;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Exception e) {
            LogUtil.w(TAG, "设置单路回放失败: " + e.getMessage());
            return false;
        }
    }

    //******************回放API开始******************//


    /**
     * 连接回放
     *
     * @param devId
     */
    public void connectPlayback(String devId) {
        LogUtil.d(TAG, "native-connectPlayback:" + devId);
        // Forwarded unchecked; the id is included in the log line.
        SyrerixRtcEngine.instance().connectPlayback(devId);
    }

    /**
     * 断开回放
     *
     * @param devId
     */
    public void disconnectPlayback(String devId) {
        LogUtil.d(TAG, "native-disconnectPlayback:" + devId);
        // Mirrors connectPlayback with the same logging.
        SyrerixRtcEngine.instance().disconnectPlayback(devId);
    }

    /**
     * 清除缓存
     *
     */
    public void clearCache(String devId) {

        // No logging or id check before clearing.
        SyrerixRtcEngine.instance().clearCache(devId);
    }

    /**
     * 设置回放监听
     *
     * @param devId
     */
    public void setPlaybackListener(String devId, INaxPlaybackListener playbackListener) {

        // Every callback checks playbackListener for null, so passing null still registers an
        // adapter that drops all events. Detaching is done by clearPlaybackListener, which
        // registers null instead.
        ISyrerixPlaybackListener syrerixPlaybackListener = new ISyrerixPlaybackListener() {
            @Override
            public void onDevicePlaybackError(int error) {
                if (playbackListener != null) {
                    playbackListener.onDevicePlaybackError(error);
                }
            }

            @Override
            public void onDevicePlaybackFileNameList(String dateName, List<String> nameList) {
                if (playbackListener != null) {
                    playbackListener.onDevicePlaybackFileNameList(dateName, nameList);
                }
            }

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] buffer, short length) {
                // The three-argument engine callback is mapped onto the caller's five-argument one
                // with null type and frameId. The caller therefore handles one data method and can
                // tell legacy frames by the nulls.
                if (playbackListener != null) {
                    playbackListener.onDevicePlaybackMediaStreamData(devId, buffer, length, null, null);
                }
            }

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] buffer, short length, Integer type, Integer frameId) {
                if (playbackListener != null) {
                    // type and frameId are forwarded as given by the engine.
                    playbackListener.onDevicePlaybackMediaStreamData(devId, buffer, length, type, frameId);
                }
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> model, String msg) {
                // The model and msg are forwarded unchanged.
                if (playbackListener != null) {
                    playbackListener.onDevicePlaybackMessage(model, msg);
                }
            }

        };

        // The adapter is registered under the devId given to this method.
        SyrerixRtcEngine.instance().setPlaybackListener(devId, syrerixPlaybackListener);
    }

    /**
     * 清除回放监听
     *
     * @param devId
     */
    public void clearPlaybackListener(String devId) {
        // A null id does nothing. Otherwise a null listener is registered for that id.
        if (devId != null)
            SyrerixRtcEngine.instance().setPlaybackListener(devId, null);
    }

    /**
     * 删除设备SD卡相册单页照片
     *
     * @param pbmk 包含devId、pageId的参数
     */
    public void delSdcardAlbumPagePictures(JSONObject pbmk) {

        // The log line comes before the null check. Both devId and pageId must be present, or the
        // call is dropped without any result.
        LogUtil.d(TAG, "native-删除SD卡相册单页图片");

        if(pbmk == null) return ;

        if (pbmk.containsKey("devId") && pbmk.containsKey("pageId")) {
            String id = pbmk.getString("devId");
            int pageId = pbmk.getIntValue("pageId");
            SyrerixRtcEngine.instance().delDeviceSdcardAlbumPagePictures(id, pageId);
        }
    }

    /**
     * 删除设备SD卡相册单张照片
     *
     * @param pbmk 包含devId、pageId、picId的参数
     */
    public int  delSdcardAlbumSinglePicture(JSONObject pbmk) {
        LogUtil.d(TAG, "native-删除SD卡相册单张图片");

        // Returns -1 for a null object or a missing devId, pageId or picId key, and 0 only after
        // the engine call.
        if(pbmk == null) return -1;

        if (pbmk.containsKey("devId") && pbmk.containsKey("pageId") && pbmk.containsKey("picId")) {
            String id = pbmk.getString("devId");
            int pageId = pbmk.getIntValue("pageId");
            int picId = pbmk.getIntValue("picId");
            SyrerixRtcEngine.instance().delDeviceSdcardAlbumSinglePicture(id, pageId, picId);
            return 0;
        }
        return -1;
    }

    /**
     * 删除设备SD卡媒体文件
     *
     * @param devId
     * @param fileName
     */
    public void deleteSdcardMediaFile(String devId, String fileName) {
        LogUtil.d(TAG, "native-playback删除SD卡媒体文件:" + fileName);
        // fileName is logged but neither argument is checked.
        SyrerixRtcEngine.instance().delDeviceSdcardMediaFile(devId, fileName);
    }

    /**
     * 获取设备SD卡配置日期列表
     *
     * @param devId
     */
    public void getSdcardMediaDateList(String devId) {
        LogUtil.d(TAG, "native-获取设备SD卡配置日期列表:" + devId);
        // Forwarded unchecked.
        SyrerixRtcEngine.instance().getDeviceSdcardMediaDateList(devId);
    }



    /**
     * 请求获取设备SD卡媒体文件名列表
     *
     * @param devId
     * @param dataName
     */
    public void getSdcardMediaFileNameList(String devId, String dataName) {
        LogUtil.d(TAG, "native-获取设备SD卡媒体文件名列表:" + dataName);
        // dataName selects the date whose file names are requested. It is passed through as given.
        SyrerixRtcEngine.instance().getDeviceSdcardMediaFileNameList(devId, dataName);
    }

    /**
     * 获取设备SD卡状态
     *
     * @param devId
     */
    public void getDeviceSdcardStatus(String devId) {

        LogUtil.d(TAG, "native-请求设备SD卡状态");
        // Forwarded unchecked; the log line omits the id.
        SyrerixRtcEngine.instance().getDeviceSdcardStatus(devId);
    }

    /**
     * 获取设备SD卡媒体文件信息
     *
     * @param devId
     * @param fileName
     */

    public void getSdcardMediaFileInfo(String devId, String fileName) {
        LogUtil.d(TAG, "native-获取设备SD卡媒体文件信息:" + devId + " " + fileName);
        // This is the two-argument engine call, which the channel overload also falls back to.
        SyrerixRtcEngine.instance().getDeviceSdcardMediaFileInfo(devId, fileName);
    }

    public void getSdcardMediaFileInfo(String devId, String fileName, Integer channel) {
        LogUtil.d(TAG, "native-获取设备SD卡媒体信息 ch=" + channel + ": " + fileName);
        // Tries the engine's three-argument method first. Only when it is absent is the legacy
        // call made, and then the channel is dropped: for example, channel=1 on an engine without
        // the overload becomes getDeviceSdcardMediaFileInfo(devId, fileName).
        if (!invokeOptionalPlaybackMethod("getDeviceSdcardMediaFileInfo",
                new Class[]{String.class, String.class, Integer.class},
                devId, fileName, channel)) {
            SyrerixRtcEngine.instance().getDeviceSdcardMediaFileInfo(devId, fileName);
        }
    }

    /**
     * 获取设备SD卡相册信息
     *
     * @param devId
     */

    public void getSdcardAlbumInfo(String devId) {
        LogUtil.d(TAG, "native-获取SD卡相册信息");
        // Forwarded unchecked.
        SyrerixRtcEngine.instance().getDeviceSdcardAlbumInfo(devId);
    }


    /**
     * 设置设备SD卡相册停止展示
     */

    public int  setSdcardAlbumStopShow(JSONObject pbmk) {
        LogUtil.d(TAG, "native-设置SD卡相册停止展示");

        // Returns -1 for a null object or no devId key, and 0 once the engine call is made.
        if(pbmk == null) return -1;
        if (pbmk.containsKey("devId")) {
            String id = pbmk.getString("devId");
            SyrerixRtcEngine.instance().setDeviceSdcardAlbumStopShow(id);
            return 0;
        }
        return -1;
    }


    /**
     * 开始播放设备SD卡媒体流
     *
     * @param devId
     * @param fileName 文件名称
     * @param type      0是音频 1是视频 2是照片 3是地图
     * @param frameID  第几帧
     */

    public void startSdcardMediaStream(String devId, String fileName, Integer type, Integer frameID) {
        LogUtil.d(TAG, "native-playback开始放流:" + fileName + "  " + frameID);
        // type and frameID are passed as Integer without checks.
        SyrerixRtcEngine.instance().startDeviceSdcardMediaStream(devId, fileName, type, frameID);
    }

    public void startSdcardMediaStream(String devId, String fileName, Integer type, Integer frameID, Integer channel) {
        LogUtil.d(TAG, "native-playback开始放流 ch=" + channel + " seq=" + frameID + ": " + fileName);
        // Engine argument order is devId, fileName, type, frameID, channel. If that method is
        // absent, the four-argument call is made and the channel is lost.
        if (!invokeOptionalPlaybackMethod("startDeviceSdcardMediaStream",
                new Class[]{String.class, String.class, Integer.class, Integer.class, Integer.class},
                devId, fileName, type, frameID, channel)) {
            SyrerixRtcEngine.instance().startDeviceSdcardMediaStream(devId, fileName, type, frameID);
        }
    }

    /**
     * 停止播放设备SD卡媒体流
     *
     * @param devId
     * @param fileName
     */
    public void stopSdcardMediaStream(String devId, String fileName) {
        LogUtil.d(TAG, "native-playback停止放流");
        // No channel or frame here; this is the fallback target of the four-argument overload.
        SyrerixRtcEngine.instance().stopDeviceSdcardMediaStream(devId, fileName);
    }

    public void stopSdcardMediaStream(String devId, String fileName, Integer channel, Integer frameID) {
        LogUtil.d(TAG, "native-playback停止放流 ch=" + channel + " seq=" + frameID);
        // The order here is channel then frameID, matching the engine's stop signature, which
        // differs from start, where frameID comes before channel. The fallback drops both values.
        if (!invokeOptionalPlaybackMethod("stopDeviceSdcardMediaStream",
                new Class[]{String.class, String.class, Integer.class, Integer.class},
                devId, fileName, channel, frameID)) {
            SyrerixRtcEngine.instance().stopDeviceSdcardMediaStream(devId, fileName);
        }
    }

    //******************回放API结束******************//

    /**
     * 向设备请求sdp.服务端生成
     *
     * @param devId
     */
    public void reqSdpWebRtc(String devId) {

        LogUtil.i(TAG, "请求设备sdp");
        // Only the id is sent; the log line marks the request.
        SyrerixRtcEngine.instance().reqSdpWebRtc(devId);
    }

    /**
     * 向设备发送自身sdp 客户端生成
     *
     * @param devId
     */
    public void sendSdpWebRtc(String devId, String sdp) {

        LogUtil.i(TAG, "发送自身sdp");
        // sdp is forwarded unchecked.
        SyrerixRtcEngine.instance().sendSdpWebRtc(devId, sdp);
    }

    /**
     * 获取设备电量
     */

    public void getDeviceBattery(JSONObject pbmk) {
        // A null object or a missing devId key is ignored silently.
        if(pbmk == null) return ;

        if(pbmk.containsKey("devId")){
            String id = pbmk.getString("devId");
            SyrerixRtcEngine.instance().getDeviceBattery(id);
        }

    }

    /**
     * 直连模式 设备上线
     *
     * @param ip
     * @param port
     */
    public void startDiscovery(String ip, Integer port) {

        LogUtil.i(TAG, "开始发现设备");
        // The p2p type argument is fixed at P2P_TYPE_UDP. Results go out only through EventBus as
        // "event_device_found". Code 0 carries the found id, and code -1 carries an empty string.
        SyrerixRtcEngine.instance().connectDirect(ip, port, SyrerixRtcEngine.P2P_TYPE_UDP, new SyrerixRtcEngine.DirectConnectCallback() {

            @Override
            public void onError(int code) {
                LogUtil.i(TAG, "发现设备出错");
                EventBus.getDefault().post(new AnyEventType("event_device_found",-1, ""));
            }

            @Override
            public void onSuccess(String id) {
                LogUtil.i(TAG, "发现设备" + id);
                // Subscribers must listen on the default EventBus for an AnyEventType named
                // "event_device_found" to learn the outcome.
                EventBus.getDefault().post(new AnyEventType("event_device_found",0, id));
            }
        });
    }


    /**关闭发现设备
     *结束直连数据端口
     */

    public void stopDiscovery() {
        LogUtil.i(TAG, "停止发现设备");
        // Takes no id and ends the direct connection started by startDiscovery.
        SyrerixRtcEngine.instance().disconnectDirect();

    }

    /**
     * 关闭旧的连接
     *
     */
    public void closeOldConnection() {

        LogUtil.d(TAG, "native-closeOldConnection");
        // Takes no arguments and forwards the call straight to the engine.
        SyrerixRtcEngine.instance().disOldConnect();

    }

    /**
     * 重传速率
     *@param id
     */
    public void updateFactor(String id, float factor) {
        LogUtil.i("jsLog", "设置重传速率");
        // The tag literal equals TAG. id and factor are forwarded without checks.
        SyrerixRtcEngine.instance().updateFactor( id,
                 factor
                );

    }

}
