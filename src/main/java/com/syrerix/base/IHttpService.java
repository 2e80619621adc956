/*
 * Declares the Retrofit service for the app's HTTP backend. Each abstract method maps one endpoint
 * path and verb to a Call<JsonObject>, and callers parse the JSON reply themselves. No request is
 * sent until the returned Call is executed or enqueued. Most methods take an Authorization header
 * value; login, register, getDevCloudStorage and the three lottery tracking calls do not. The
 * constants alongside are base URLs and int TYPE codes, and nothing in the interface links a code
 * to a method.
 */
package com.syrerix.base;

import com.google.gson.JsonObject;
import com.syrerix.bean.ErrorBean;
import com.syrerix.bean.GooglePlayBean;
import com.syrerix.bean.ReqCheckOtaBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.SubProblemReqBean;
import com.syrerix.bean.VideoFileSearchBean;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Holds only constants and annotated abstract methods, which lets Retrofit.create build a working
 * implementation; every field here is implicitly public static final.
 */
public interface IHttpService {
    /**
     * Each base URL ends in a slash, as Retrofit requires of a base URL; the relative endpoint
     * paths below are appended after that slash.
     */
    String ERR_URL = "http://applog.acme.example/";
    String AD_URL = "http://203.0.113.10/";
    String PAY_URL = "http://v720pay.acme.example/";
    String HOST_URL = "http://v720.acme.example/";

    /**
     * TYPE_REGISTER and TYPE_LOGIN are 0 and 1; every other code is at least 101 or negative, so
     * none collides with these two.
     */
    int TYPE_REGISTER = 0;
    int TYPE_LOGIN =1;

    /**
     * Codes are grouped roughly by hundreds: 1xx for device and client settings, 2xx for video,
     * alert, points and list queries, 3xx for payment, download and purchase outcomes. They are
     * not declared in numeric order; for example, 250 comes before 201.
     */
    int TYPE_getRefreshDate=250; //获取用户基础信息
    int TYPE_getViewDate = 201;//获取服务器时间
    //录像相关
    int TYPE_videoFileSearch = 200;//查询录像列表
    int TYPE_getDevRemoteVersion = 202;//获取远程设备版本号
    int TYPE_getDevCloudStorage = 203;//获取服务器检测设备
    int TYPE_VideoFileSpaceSize = 204;//获取已使用容量
    int TYPE_getUserDevService = 205;//获取服务信息
    int TYPE_getDevSerList = 206;//获取设备服务列表

    //安防相关
    int TYPE_getUnReadNum = 222;//根据用户id查询客户端列表的未读消息数量
    int TYPE_getDevUnReadNum = 221;//根据设备code查询设备的未读消息数量
    int TYPE_getAllUnReadNum = 223;//获取所有设备的未读消息数量
    int TYPE_readBydev = 224;//将设备的消息置为已读
    int TYPE_readRecord = 225;//将记录置为已读
    int TYPE_searchA9 = 226;//查询告警记录列表
    int TYPE_getDevServiceDays = 227;//查询设备服务剩余天数
    int TYPE_AlertRecordSearch = 220;//查询告警记录列表
    /**
     * These deletes use the negatives -222 and -221, which differ from TYPE_getUnReadNum (222) and
     * TYPE_getDevUnReadNum (221) only by sign.
     */
    int TYPE_delVideoFile = -222;//删除录像
    int TYPE_removeAlert = -221;//删除告警记录

    int TYPE_ProblemCourseById = 253;//查询问题

    //设备相关
    int TYPE_getDevicesListByType = 101;//获取设备列表
    int TYPE_unbindDevices = 102;//解绑设备
    int TYPE_reNameDevice = 103;//修改设备名称
    int TYPE_getDeviceByCode = 104;//根据code获取设备信息(需网络)
    int TYPE_getLiveViewCfg = 105;//查看直播（需网络）
    int TYPE_ApiServerWatching = 106;//更新直播眼活动
    int TYPE_getNewVersion = 107;//检查固件升级
    int TYPE_getSettingList = 108;//获取设备报警设置列表
    int TYPE_settingModify = 109;//报警设置修改(开关/方案)
    int TYPE_getSettingListByType = 110;//获取多个设备的报警设置列表
    int TYPE_ParamSettingModify = 111;//修改设备报警参数
    int TYPE_AlertSettingModify = 112;//保存设备移动侦测状态
    int TYPE_getA9VideoConf = 113;//获取设备wifi环境摄像机配置（含网络）
    int TYPE_ApiMqttSendSetting = 114;//异步通讯通道检查设备在线状态
    int TYPE_ApiMqttIsOnLine = 115;//确认设备在线状态
    int TYPE_ApiDeviceIsOnLine = 116;//获取设备在线状态
    int TYPE_ApiAppOpenRecord = 117;//上报app打开记录
    int TYPE_ApiAdReq = 118;//广告点击上报
    int TYPE_ApiAdShow = 119;//广告展示上报
    int TYPE_getSettingByUser = 120;//获取设备报警设置列表
    int TYPE_shareDevices = 154;//分享设备
    int TYPE_mdfDevVersion = 155;//固件版本修改
    int TYPE_cancelUpdate = 156;//取消固件升级
    int TYPE_getShareCode = 150;//生成分享码
    int TYPE_cancelShare = 151;//取消分享或退出分享码
    int TYPE_getShareListByCode = 152;//根据码获取分享用户列表
    int TYPE_getShareList = 153;//获取分享用户列表

    //其他配置信息
    int TYPE_sendFeedback = 172;//提交反馈
    int TYPE_uploadFile = 173;//上传图片

    int TYPE_reName = 174;//修改昵称
    int TYPE_setCID = 175;//设置客户端cid
    int TYPE_checkSubCgi = 176;//检查摄像机是否可以订阅cgi
    int TYPE_setTimeZone = 170;//设置客户端时区时间
    int TYPE_setLangage = 171;//设置客户端语言
    int TYPE_getAllVersion = 261;//获取语言/时区列表
    int TYPE_getAndroidAdSource = 263;//获取渠道
    int TYPE_getSysNotice = 262;//获取语系统消息


    //积分
    int TYPE_PointsUseSearch = 255;//查询积分消耗记录列表
    int TYPE_usePoint = 254;//获取每次观看的积分扣除
    int TYPE_PointsGainsSearch = 256;//查询积分获取记录列表
    int TYPE_getPointInfo = 257;//获取积分总览
    int TYPE_PointsSignIn = 258;//签到
    int TYPE_signInsByUserId = 259;//查询积分签到信息
    /**
     * These three codes, 251, 260 and 252, share their names with the methods uniAdNotify,
     * appVersionGetNewVersion and getMenuByLanguageName.
     */
    int TYPE_uniAdNotify = 251;
    int TYPE_appVersionGetNewVersion = 260;
    int TYPE_getMenuByLanguageName = 252;

    //储值
    int TYPE_getAliPayInfo = 301;//创建订单
    int TYPE_reGetAlPayInfo = 300;//重新获取支付宝支付参数
    int TYPE_reGetWxPayInfo = 302;//重新获取微信支付参数
    int TYPE_getWxPayInfo = 303;//获取微信支付参数
    int TYPE_reGetPayPalInfo = 304;//重新获取PayPal支付参数
    int TYPE_getPayPalInfo = 305;//获取PayPal支付参数
    int TYPE_googlePalyNotify = 306;//Google支付结果上报
    int TYPE_createGoogleOrder = 307;//Google获取支付rul
    int TYPE_purchasesSubscriptionsGet = 308;//Google支付结果上报
    int TYPE_purchasesProductsGet = 309;//Google支付结果上报
    int TYPE_productInfoSearch = 310;//查询商品信息
    int TYPE_sysOrderSearch = 311;//查询订单信息
    int TYPE_lakalaCreateOrder = 312;//拉卡拉创建订单
    int TYPE_lakalaNotify = 313;//拉卡拉通知apk查询订单数据
    int TYPE_sysOrderByIdSearch = 314;//根据id查询订单信息

    //下载相关
    int TYPE_downloadMediaPicture = 351;//下载图片
    int TYPE_downloadMediaShare = 352;//下载分享
    int TYPE_downloadMediaVideo = 350;//下载视频
    int TYPE_uploadMediaPicture = 353;//上传图片

    //支付
    int TYPE_googlePaySuccess = 360;//支付成功
    int TYPE_googlePayFailed = 361;//支付失败
    int TYPE_googlePayFailed_USER_CANCELED = 362;//用户取消支付
    int TYPE_googlePayFailed_ITEM_ALREADY_OWNED = 363;//已经支付
    int TYPE_googlePayFailed_TIME_OUT = 364;//超时

    int TYPE_googlePaySearchSkuDetailsSuccess = 368;//查询商品详情成功
    int TYPE_googlePaySearchSkuDetailsFailed = 369;//查询商品详情失败
    int TYPE_googlePayQueryProductParamsHistory = 370;
    int TYPE_wxPayResultSuccess = 371;//微信支付成功
    int TYPE_wxPayResultFail = 372;//微信支付失败



    /**
     * Phone, password and app name are sent as query parameters; this POST and register carry no
     * body.
     */
    @POST("app/api/ApiAppUser/login")
    Call<JsonObject> login(@Query("phone") String phone, @Query("pwd") String pwd, @Query("app") String app);
    @POST("app/api/ApiAppUser/register")
    Call<JsonObject> register(@Query("phone") String phone, @Query("pwd") String pwd, @Query("app") String app);
    /**
     * The ErrorBean becomes the request body through whichever converter factory the Retrofit
     * instance was built with; the path starts with err/ rather than app/.
     */
    @POST("err/api/ApiAppErrLog/save")
    Call<JsonObject> setError(@Header("Authorization") String Authorization, @Body ErrorBean errorBean);

    /**
     * If the Authorization value passed is null, Retrofit leaves the header out entirely instead
     * of sending an empty one.
     */
    @GET("app/api/ApiAppUser/getRefreshDate")
    Call<JsonObject> getRefreshDate(@Header("Authorization") String Authorization);

    @GET("app/api/ApiAppVersion/getNewVersion")
    Call<JsonObject> appVersionGetNewVersion(@Header("Authorization") String Authorization, @Query("name") String name,@Query("version") String version,@Query("platform") String platform);
    @GET("app/api/ApiProblemCourse/getById")
    Call<JsonObject> problemCourseById(@Header("Authorization") String Authorization, @Query("id") String id);
    /**
     * The Java parameter id is sent on the wire under the key languageName, because the
     * annotation, not the parameter name, decides the key.
     */
    @GET("app/api/ApiProblemMenu/getMenuByLanguageName")
    Call<JsonObject> getMenuByLanguageName(@Header("Authorization") String Authorization, @Query("languageName") String id, @Query("app") String app);
    /**
     * ad start
     */
    @POST("bg/Ad/AdReq")
    Call<JsonObject> AdReq(@Header("Authorization") String Authorization, @Query("adId") String adId, @Query("platform") String platform);
    @POST("bg/Ad/AdShow")
    Call<JsonObject> AdShow(@Header("Authorization") String Authorization, @Query("adId") String adId, @Query("platform") String platform);
    /**
     * Carries only the Authorization header, with no body or query.
     */
    @POST("bg/Ad/AppOpenRecord")
    Call<JsonObject> AppOpenRecord(@Header("Authorization") String Authorization);
    @GET("app/api/ApiServer/getA9VideoConf")
    Call<JsonObject> getA9VideoConf(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    /**
     * json is plain text placed in the query string; Retrofit URL-encodes it, so callers pass raw
     * JSON, not pre-encoded text.
     */
    @POST("app/api/ApiMqtt/sendSetting")
    Call<JsonObject> apiMqttSendSetting(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("json") String json);
    /**
     * Same query shape as apiMqttSendSetting, sent to a different path.
     */
    @POST("app/api/ApiMqtt/mqttIsOnline")
    Call<JsonObject> apiMqttIsOnLine(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("json") String json);

    /**
     * ad end
     */
    /**
     * 录像 start
     */
    @POST("app/api/ApiVideoFile/del")
    Call<JsonObject> delVideoFile(@Header("Authorization") String Authorization, @Query("uuid") String uuid);
    /**
     * The parameter named uuid is sent under the key id.
     */
    @POST("app/api/ApiAlertRecord/removeAlert")
    Call<JsonObject> removeAlert(@Header("Authorization") String Authorization, @Query("id") String uuid);


    /**
     * alertRecordSearch, videoFileSearch, searchA9, apiUnifiedMessage and both points searches all
     * post a VideoFileSearchBean body, so a field added to that bean reaches all six endpoints.
     */
    @POST("app/api/ApiAlertRecord/search")
    Call<JsonObject> alertRecordSearch(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    @POST("app/api/ApiVideoFile/search")
    Call<JsonObject> videoFileSearch(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    @GET("app/api/ApiVideoFile/getViewDate")
    Call<JsonObject> getViewDate(@Header("Authorization") String Authorization,@Query("devicesCode") String devicesCode);
    /**
     * Not the same as appVersionGetNewVersion: this one sits under SysDevicesVersion and is keyed
     * by devicesCode.
     */
    @GET("app/api/SysDevicesVersion/getNewVersion")
    Call<JsonObject> getNewVersion(@Header("Authorization") String Authorization,@Query("devicesCode") String devicesCode);
    @GET("app/api/ApiSysDevices/getDevRemoteVersion")
    Call<JsonObject> getDevRemoteVersion(@Header("Authorization") String Authorization);
    /**
     * Sends no Authorization header; the caller's host string becomes the Host header, which
     * OkHttp keeps instead of deriving one from the URL.
     */
    @GET("app/api/ApiCloudStorageServer/getDevCloudStorage")
    Call<JsonObject> getDevCloudStorage(@Header("Host") String host, @Query("devicesCode") String devicesCode);
    @GET("app/api/ApiVideoFileSpace/getUseSize")
    Call<JsonObject> videoFileSpaceSize(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    @GET("app/api/ApiSysDevicesService/getUserDevService")
    Call<JsonObject> getUserDevService(@Header("Authorization") String Authorization);
    @GET("app/api/ApiSysDevicesService/getDevSerList")
    Call<JsonObject> getDevSerList(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);

    /**
     * 录像 end
     */
    /**
     * 安防 start
     */
    @GET("app/api/ApiAlertRecord/getUnReadNum")
    Call<JsonObject> getUnReadNum(@Header("Authorization") String Authorization);
    @GET("app/api/ApiAlertRecord/getDevUnReadNum")
    Call<JsonObject> getDevUnReadNum(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    @GET("app/api/ApiAlertRecord/getAllUnReadNum")
    Call<JsonObject> getAllUnReadNum(@Header("Authorization") String Authorization);
    @GET("app/api/ApiAlertRecord/readBydev")
    Call<JsonObject> readBydev(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    @POST("app/api/ApiAlertRecord/readRecord")
    Call<JsonObject> readRecord(@Header("Authorization") String Authorization, @Query("id") String id);
    @POST("app/api/ApiAlertRecord/searchA9")
    Call<JsonObject> searchA9(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    @GET("app/api/ApiSysDevicesService/getDevServiceDays")
    Call<JsonObject> getDevServiceDays(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);

    /**
     * 安防 end
     */
    /**
     * 设备 start
     */
    @GET("app/api/ApiSysDevices/getShareCode")
    Call<JsonObject> getShareCode(@Header("Authorization") String Authorization, @Query("devicesId") String devicesId, @Query("isMdf") String isMdf);
    @POST("app/api/ApiSysDevices/cancelShare")
    Call<JsonObject> cancelShare(@Header("Authorization") String Authorization, @Query("id") String id);
    @GET("app/api/ApiSysDevices/getShareListByCode")
    Call<JsonObject> getShareListByCode(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    @GET("app/api/ApiSysDevices/getShareList")
    Call<JsonObject> getShareList(@Header("Authorization") String Authorization);
    /**
     * Sends devicesCode and versionId together; cancelUpdate takes only the devicesCode.
     */
    @POST("app/api/SysDevicesVersion/mdfDevVersion")
    Call<JsonObject> mdfDevVersion(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode,@Query("versionId") String versionId);
    @POST("app/api/SysDevicesVersion/cancelUpdate")
    Call<JsonObject> cancelUpdate(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    @POST("app/api/ApiSysDevices/shareDevices")
    Call<JsonObject> shareDevices(@Header("Authorization") String Authorization, @Query("shareCode") String shareCode);
    /**
     * Overrides Host like getDevCloudStorage but also sends Authorization; the devicesType key
     * receives the parameter named type.
     */
    @GET("app/api/ApiSysDevices/getDevicesListByType")
    Call<JsonObject> getDevicesListByType(@Header("Host") String host, @Header("Authorization") String Authorization, @Query("devicesType") String type);
    /**
     * The parameter named type is sent as devicesCode.
     */
    @GET("app/api/ApiSysDevices/getDeviceByCode")
    Call<JsonObject> getDeviceByCode(@Header("Authorization") String Authorization, @Query("devicesCode") String type);
    /**
     * Header order in the signature does not matter; Authorization and Host are both attached,
     * then the userId and devicesCode query keys.
     */
    @GET("app/api/ApiServer/getLiveViewCfg")
    Call<JsonObject> getLiveViewCfg(@Header("Authorization") String Authorization, @Header("Host") String host, @Query("userId") String userID, @Query("devicesCode") String devicesCode);
    /**
     * pwd travels as a query parameter beside devicesCode.
     */
    @POST("app/api/ApiServer/watching")
    Call<JsonObject> apiServerWatching(@Header("Authorization") String Authorization, @Query("pwd") String pwd, @Query("devicesCode") String devicesCode);
    @POST("app/api/ApiSysDevices/reNameDevice")
    Call<JsonObject> reNameDevice(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("newName") String newName);
    /**
     * Keyed by devicesId, not devicesCode, unlike most device calls here.
     */
    @POST("app/api/ApiSysDevices/unbindDevices")
    Call<JsonObject> unbindDevices(@Header("Authorization") String Authorization, @Query("devicesId") String devicesId);

    /**
     * 设备 end
     */
    /**
     * 告警列表 start
     */
    @GET("app/api/ApiSysDevicesAlertSetting/getSettingList")
    Call<JsonObject> getSettingList(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode);
    /**
     * settingModify, alertSettingModify and paramSettingModify all POST to the same modify path
     * with different query subsets. This one sends seven keys, alertSettingModify sends id,
     * isAlert and devicesCode, and paramSettingModify adds settingParam.
     */
    @POST("app/api/ApiSysDevicesAlertSetting/modify")
    Call<JsonObject> settingModify(@Header("Authorization") String Authorization, @Query("id") String id, @Query("devicesCode") String devicesCode,@Query("isEnable") String isEnable,@Query("isAlert") String isAlert,@Query("settingQuency") String settingQuency,@Query("settingUnit") String settingUnit,@Query("settingParam") String settingParam);
    @POST("app/api/ApiSysDevicesAlertSetting/getSettingListByType")
    Call<JsonObject> getSettingListByType(@Header("Authorization") String Authorization,@Query("devicesCode") String devicesCode,@Query("list") List<String> list);
    /**
     * isAlert is a primitive int, so it is always present and sent as decimal text; for example, 1
     * becomes isAlert=1.
     */
    @POST("app/api/ApiSysDevicesAlertSetting/modify")
    Call<JsonObject> alertSettingModify(@Header("Authorization") String Authorization, @Query("id") String id, @Query("isAlert") int isAlert, @Query("devicesCode") String devicesCode);
    @POST("app/api/ApiSysDevicesAlertSetting/modify")
    Call<JsonObject> paramSettingModify(@Header("Authorization") String Authorization, @Query("id") String id, @Query("isAlert") int isAlert, @Query("settingParam") String settingParam,@Query("devicesCode") String devicesCode);
    /**
     * The parameter named type is sent under the key settingType.
     */
    @GET("app/api/ApiSysDevicesAlertSetting/getSettingByUser")
    Call<JsonObject> getSettingByUser(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("settingType") String type);
    @GET("app/api/ApiSysDevicesAlertSetting/checkSubCgi")
    Call<JsonObject> checkSubCgi(@Header("Authorization") String Authorization);
    /**
     * 告警列表 end
     */


    /**
     * 其他配置信息 start
     */
    @POST("app/api/ApiAppFeedback/sendFeedback")
    Call<JsonObject> sendFeedback(@Header("Authorization") String Authorization,@Body SubProblemReqBean subProblemReqBean);
    /**
     * Retrofit URL-encodes newName, so callers need not escape spaces or non-ASCII characters.
     */
    @GET("app/api/ApiAppUser/reName")
    Call<JsonObject> reName(@Header("Authorization") String Authorization, @Query("newName") String newName);
    /**
     * Both the path segment and the query key are spelled langage, as written here.
     */
    @POST("app/api/ApiAppUser/setLangage")
    Call<JsonObject> setLangage(@Header("Authorization") String Authorization, @Query("langage") String langage);
    @GET("app/api/UniPush/setCID")
    Call<JsonObject> setCID(@Header("Authorization") String Authorization, @Query("cid") String cid);
    /**
     * The int timeZone is sent under the key clientTiem, spelled exactly as here; the server sees
     * only that key.
     */
    @POST("app/api/ApiAppUser/setTimeZone")
    Call<JsonObject> setTimeZone(@Header("Authorization") String Authorization, @Query("clientTiem") int timeZone);
    /**
     * The image argument is a String sent as the file query parameter; no multipart body is built.
     */
    @POST("app/api/DFSFdfsFile/uploadFile")
    Call<JsonObject> uploadFile(@Header("Authorization") String Authorization, @Query("file") String image);
    @GET("app/api/ApiAppUser/getAllVersion")
    Call<JsonObject> getAllVersion(@Header("Authorization") String Authorization);
    @GET("app/api/ApiAppUser/getSysNotice")
    Call<JsonObject> getSysNotice(@Header("Authorization") String Authorization);
    @GET("app/api/ApiAdSources/getAndroidAdSource")
    Call<JsonObject> getAndroidAdSource(@Header("Authorization") String Authorization);

    /**
     * 其他配置信息 end
     */

    /**
     * 积分 start
     */
    @POST("app/api/ApiAppUserPointsUse/search")
    Call<JsonObject> pointsUseSearch(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    @POST("app/api/ApiAppUserPointsItem/usePoint")
    Call<JsonObject> usePoint(@Header("Authorization") String Authorization,@Query("itemId") String itemId,@Query("devId") String devId);
    @POST("app/api/ApiAppUserPointsGains/search")
    Call<JsonObject> pointsGainsSearch(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    @GET("app/api/ApiAppUserPoints/getPointInfo")
    Call<JsonObject> getPointInfo(@Header("Authorization") String Authorization);
    @POST("app/api/ApiAppUserPoints/signIn")
    Call<JsonObject> pointsSignIn(@Header("Authorization") String Authorization);
    /**
     * Paging values are Strings, so callers format the numbers. The path has no app/api/ prefix,
     * so it resolves directly under the base URL's path.
     */
    @GET("ApiAppUserSignIns/getByUserId")
    Call<JsonObject> signInsByUserId(@Header("Authorization") String Authorization, @Query("pageNum") String pageNum, @Query("pageSize") String pageSize);
    /**
     * The query key is user_id with an underscore, unlike userId elsewhere.
     */
    @GET("app/api/ApiAppUserPoints/uniAdNotify")
    Call<JsonObject> uniAdNotify(@Header("Authorization") String Authorization, @Query("user_id") String user_id);

    /**
     * 积分 end
     */
    /**
     * 储值 start
     */
    @GET("app/api/payApi/getAliPayInfo")
    Call<JsonObject> getAliPayInfo(@Header("Authorization") String Authorization, @Query("productId") String productId, @Query("isPeriod") String isPeriod, @Query("devicesCode") String devicesCode);
    /**
     * The reGet methods take only an orderId, whereas the creating calls take productId and
     * devicesCode.
     */
    @GET("app/api/payApi/reGetAlPayInfo")
    Call<JsonObject> reGetAlPayInfo(@Header("Authorization") String Authorization, @Query("orderId") String orderId);
    @GET("app/api/payApi/reGetWxPayInfo")
    Call<JsonObject> reGetWxPayInfo(@Header("Authorization") String Authorization, @Query("orderId") String orderId);
    @GET("app/api/payApi/getWxPayInfo")
    Call<JsonObject> getWxPayInfo(@Header("Authorization") String Authorization, @Query("productId") String productId, @Query("devicesCode") String devicesCode);
    @GET("app/api/payApi/reGetPayPalInfo")
    Call<JsonObject> reGetPayPalInfo(@Header("Authorization") String Authorization, @Query("orderId") String orderId);
    @GET("app/api/payApi/getPayPalInfo")
    Call<JsonObject> getPayPalInfo(@Header("Authorization") String Authorization, @Query("productId") String productId, @Query("devicesCode") String devicesCode);
    /**
     * googlePalyNotify, purchasesSubscriptionsGet and purchasesProductsGet each post a
     * GooglePlayBean body to a different payApi path.
     */
    @POST("app/api/payApi/googlePalyNotify")
    Call<JsonObject> googlePalyNotify(@Header("Authorization") String Authorization, @Body GooglePlayBean googlePlayBean);
    @GET("app/api/payApi/createGoogleOrder")
    Call<JsonObject> createGoogleOrder(@Header("Authorization") String Authorization,@Query("productId") String productId, @Query("devicesCode") String devicesCode);
    @POST("app/api/payApi/purchasesSubscriptionsGet")
    Call<JsonObject> purchasesSubscriptionsGet(@Header("Authorization") String Authorization, @Body GooglePlayBean googlePlayBean);
    @POST("app/api/payApi/purchasesProductsGet")
    Call<JsonObject> purchasesProductsGet(@Header("Authorization") String Authorization, @Body GooglePlayBean googlePlayBean);
    /**
     * The request bean is the body; sysOrderSearch below does the same with ReqOrderBean.
     */
    @POST("app/api/ApiProductInfo/search")
    Call<JsonObject> productInfoSearch(@Header("Authorization") String Authorization, @Body ReqProInfoBean reqProInfoBean);
    @POST("app/api/ApiSysOrder/search")
    Call<JsonObject> sysOrderSearch(@Header("Authorization") String Authorization, @Body ReqOrderBean reqOrderBean);
    @POST("app/api/payApi/lakalaCreateOrder")
    Call<JsonObject> lakalaCreateOrder(@Header("Authorization") String Authorization, @Query("productId") String productId, @Query("devicesCode") String devicesCode);
    /**
     * Sends only the Authorization header, with no order identifier.
     */
    @POST("app/api/payApi/lakalaNotify")
    Call<JsonObject> lakalaNotify(@Header("Authorization") String Authorization);


    /**
     * 储值 end
     */

    /**
     * 活动/抽奖 start
     */
    @GET("app/api/ApiActive/getActiveInfo")
    Call<JsonObject> getActiveInfo(@Header("Authorization") String Authorization, @Query("pid") String pid);
    /**
     * All four ids go as query strings on a POST with no body; any null id is left out of the URL.
     */
    @POST("app/api/ApiActive/lottery")
    Call<JsonObject> lottery(@Header("Authorization") String Authorization, @Query("userId") String userId, @Query("lotteryId") String lotteryId, @Query("propertyId") String propertyId, @Query("bingoId") String bingoId);
    @POST("app/api/ApiActive/useActiveItem")
    Call<JsonObject> useActiveItem(@Header("Authorization") String Authorization, @Query("pid") String pid, @Query("devicesCode") String devicesCode);
    /**
     * lotteryClick, lotteryClose and lotteryShow send only userId and no Authorization header.
     */
    @POST("app/api/ApiActive/lotteryClick")
    Call<JsonObject> activeLotteryClick(@Query("userId") String userId);
    @POST("app/api/ApiActive/lotteryClose")
    Call<JsonObject> activeLotteryClose(@Query("userId") String userId);
    @POST("app/api/ApiActive/lotteryShow")
    Call<JsonObject> activeLotteryShow(@Query("userId") String userId);
    /**
     * 活动/抽奖 end
     */

    @GET("app/api/ApiServer/getSerConf")
    Call<JsonObject> getSerConf(@Header("Authorization") String Authorization);
    @GET("app/api/ApiSysDevicesService/getDevSer")
    Call<JsonObject> getDevSer(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("version") String version);
    /**
     * scope is passed through as given, beside devicesCode.
     */
    @GET("app/api/ApiServer/getTmpAuthToken")
    Call<JsonObject> getTmpAuthToken(@Header("Authorization") String Authorization, @Query("devicesCode") String devicesCode, @Query("scope") String scope);
    @GET("app/api/ApiServer/getModle")
    Call<JsonObject> getModle(@Header("Authorization") String Authorization, @Query("chipType") String chipType, @Query("type") String type);
    @GET("app/api/ApiSysDevices/getDoNotCloudBatch")
    Call<JsonObject> getDoNotCloudBatch(@Header("Authorization") String Authorization);
    @GET("app/api/ApiAdSources/getUnShowAdBatch")
    Call<JsonObject> getUnShowAdBatch(@Header("Authorization") String Authorization);
    @POST("app/api/ApiAlertRecord/unifiedMessage")
    Call<JsonObject> apiUnifiedMessage(@Header("Authorization") String Authorization, @Body VideoFileSearchBean videoFileSearchBean);
    /**
     * The ReqCheckOtaBean is the whole request; no query parameters are added.
     */
    @POST("app/api/SysDevicesVersion/checkOta")
    Call<JsonObject> checkOta(@Header("Authorization") String Authorization, @Body ReqCheckOtaBean reqCheckOtaBean);
    /**
     * duration is a boxed Integer, so null leaves the parameter out of the URL, while 30 is sent
     * as duration=30.
     */
    @POST("app/api/ApiVideoFile/createShareVideo")
    Call<JsonObject> createShareVideo(@Header("Authorization") String Authorization, @Query("devicesId") String devicesId, @Query("duration") Integer duration);

}
