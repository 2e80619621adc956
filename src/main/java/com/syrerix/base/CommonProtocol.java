/*
 * Wraps each backend request of the app in one method: it asks the base class for a service
 * object, calls the matching service method with the caller's token, ids or request bean, and
 * hands the resulting call to execute together with the caller's callback, a numeric tag and the
 * class the reply should be read into. Most requests go through getHttpService, while
 * getTmpAuthToken, AdReq, AdShow, AppOpenRecord and setError go through getHttpServiceAd with a
 * base address argument. Every method is void and none inspects the reply, so results reach the
 * caller only through the callback given to execute. The tags are not unique across methods, and
 * two of them are negative.
 */
package com.syrerix.base;

import com.syrerix.bean.CheckOtaBean;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CloudStorageBean;
import com.syrerix.bean.CloudVideoFileRecordBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.CommonProblemBean;
import com.syrerix.bean.DevSerBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceAdSourceBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceLiveBean;
import com.syrerix.bean.DeviceSettingBean;
import com.syrerix.bean.DeviceSettingDataBean;
import com.syrerix.bean.DeviceUnShowAdBean;
import com.syrerix.bean.DeviceVersionBean;
import com.syrerix.bean.DeviceWatchingBean;
import com.syrerix.bean.DoNotCloudBatchBean;
import com.syrerix.bean.ErrorBean;
import com.syrerix.bean.GooglePlayBean;
import com.syrerix.bean.InferModuBean;
import com.syrerix.bean.LakalaPayResultBean;
import com.syrerix.bean.LoginBean;
import com.syrerix.bean.MessageRecordBean;
import com.syrerix.bean.PointInfoBean;
import com.syrerix.bean.PointsGainsSearchBean;
import com.syrerix.bean.PointsUseSearchBean;
import com.syrerix.bean.ProblemDetailBean;
import com.syrerix.bean.ReqCheckOtaBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqSetLanguageBean;
import com.syrerix.bean.SubProblemReqBean;
import com.syrerix.bean.VersionUpdateBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.bean.WxPayResBean;

import java.util.HashMap;
import java.util.List;

public class CommonProtocol extends BaseProtocol {
    private HashMap<String, Object> params = new HashMap<>();

    /**
     * The three ids after userId are forwarded in the order received, and all five parameters are
     * Strings, so swapping two arguments would still compile and send the wrong values.
     */
    public void lottery(BaseProtocol.OnHttpCallback callback, String token, String userId, String lotteryId, String propertyId, String bingoId){
        super.execute(super.getHttpService().lottery(token,userId,lotteryId,propertyId,bingoId), callback, 356, CommonBean.class);
    }

    public void getSerConf(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getSerConf(token), callback, 357, CommonBean.class);
    }

    public void getDevSer(BaseProtocol.OnHttpCallback callback, String token,String userId,String deviceId){
        super.execute(super.getHttpService().getDevSer(token,userId,deviceId), callback, 358, DevSerBean.class);
    }

    /**
     * Tags 354 to 359 cover the activity requests: this info request (354), useActiveItem (355),
     * lottery (356), getSerConf (357), getDevSer (358) and the three activeLottery requests (359).
     */
    public void getActiveInfo(BaseProtocol.OnHttpCallback callback, String token,String userId){
        super.execute(super.getHttpService().getActiveInfo(token,userId), callback, 354, ActiveInfoBean.class);
    }

    /**
     * Built on getHttpServiceAd with a fixed stream host passed as base, rather than on
     * getHttpService. The reply is read into DeviceLiveBean, the same type getLiveViewCfg (tag
     * 105) and getA9VideoConf (tag 113) use, so a handler for that type needs the tag (380 here)
     * to know which request answered.
     */
    public void getTmpAuthToken(BaseProtocol.OnHttpCallback callback, String token,String cloudDevId,String temAuthId){
        super.execute(super.getHttpServiceAd("https://stream.example/").getTmpAuthToken(token,cloudDevId,temAuthId), callback, 380, DeviceLiveBean.class);
    }

    public void useActiveItem(BaseProtocol.OnHttpCallback callback, String token,String userId,String id){
        super.execute(super.getHttpService().useActiveItem(token,userId,id), callback, 355, CommonBean.class);
    }

    /**
     * Unlike getNewVersion, which takes a deviceId and reads into DeviceVersionBean under tag 107,
     * this sends platform type, printed version and psuId and reads into VersionUpdateBean under
     * tag 260.
     */
    public void appVersionGetNewVersion(BaseProtocol.OnHttpCallback callback, String token,String platType,String printVersion,String psuId){
        super.execute(super.getHttpService().appVersionGetNewVersion(token,platType,printVersion,psuId), callback, 260, VersionUpdateBean.class);
    }

    /**
     * The three activeLottery requests take only userId and no token, and all use tag 359. Click,
     * close and show replies therefore arrive with the same tag, so a caller that needs to tell
     * them apart must use something other than the tag, such as a separate callback per request.
     */
    public void activeLotteryClick(BaseProtocol.OnHttpCallback callback, String userId){
        super.execute(super.getHttpService().activeLotteryClick(userId), callback, 359, CommonBean.class);
    }

    public void activeLotteryClose(BaseProtocol.OnHttpCallback callback, String userId){
        super.execute(super.getHttpService().activeLotteryClose(userId), callback, 359, CommonBean.class);
    }

    public void activeLotteryShow(BaseProtocol.OnHttpCallback callback, String userId){
        super.execute(super.getHttpService().activeLotteryShow(userId), callback, 359, CommonBean.class);
    }

    public void getDevRemoteVersion(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getDevRemoteVersion(token), callback, 202, CommonBean.class);
    }

    public void getModle(BaseProtocol.OnHttpCallback callback, String token, String userId, String adId){
        super.execute(super.getHttpService().getModle(token,userId,adId), callback, 390, InferModuBean.class);
    }

    public void getAllVersion(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getAllVersion(token), callback, 261, CommonBean.class);
    }

    /**
     * Reads into DeviceVersionBean like getNewVersion, but under tag 250 and with no deviceId.
     */
    public void getRefreshDate(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getRefreshDate(token), callback, 250, DeviceVersionBean.class);
    }

    /**
     * Takes only the token and sends no device or user id. getUnShowAdBatch (tag 264) has the same
     * shape.
     */
    public void getDoNotCloudBatch(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getDoNotCloudBatch(token), callback, 373, DoNotCloudBatchBean.class);
    }

    /**
     * Tags 101 to 120 group the device requests, for example the device list (101), unbind (102),
     * rename (103), lookup by code (104), this live view config (105) and the per-user setting
     * read (120).
     */
    public void getLiveViewCfg(BaseProtocol.OnHttpCallback callback, String token, String userId,String deviceId,String name){
        super.execute(super.getHttpService().getLiveViewCfg(token,userId,deviceId,name), callback, 105, DeviceLiveBean.class);
    }

    public void getMenuByLanguageName(BaseProtocol.OnHttpCallback callback, String token, String languageName,String userId){
        super.execute(super.getHttpService().getMenuByLanguageName(token,languageName,userId), callback, 252, CommonProblemBean.class);
    }

    public void problemCourseById(BaseProtocol.OnHttpCallback callback, String token, String courseId){
        super.execute(super.getHttpService().problemCourseById(token,courseId), callback, 253, ProblemDetailBean.class);
    }

    public void getPointInfo(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getPointInfo(token), callback, 257, PointInfoBean.class);
    }

    public void getSysNotice(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getSysNotice(token), callback, 262, CommonBean.class);
    }

    public void getShareCode(BaseProtocol.OnHttpCallback callback, String token,String deviceId,String userId){
        super.execute(super.getHttpService().getShareCode(token,deviceId,userId), callback, 150, CommonBean.class);
    }

    public void getViewDate(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getViewDate(token,deviceId), callback, 201, CommonBean.class);
    }

    /**
     * VideoFileSearchBean serves as the query object for six requests, each with its own tag and
     * reply type: this one (200, CloudVideoFileRecordBean), searchA9 (226), pointsUseSearch (255),
     * pointsGainsSearch (256), alertRecordSearch (220) and apiUnifiedMessage (228).
     */
    public void videoFileSearch(BaseProtocol.OnHttpCallback callback, String token, VideoFileSearchBean bean){
        super.execute(super.getHttpService().videoFileSearch(token,bean), callback, 200, CloudVideoFileRecordBean.class);
    }

    public void videoFileSpaceSize(BaseProtocol.OnHttpCallback callback, String token,String userId){
        super.execute(super.getHttpService().videoFileSpaceSize(token,userId), callback, 204, CommonBean.class);
    }

    /**
     * This and getDevCloudStorage take the same token and deviceId but use different tags (227 and
     * 203) and reply types (DevServiceDaysBean and CloudStorageBean).
     */
    public void getDevServiceDays(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getDevServiceDays(token,deviceId), callback, 227, DevServiceDaysBean.class);
    }

    public void getDevCloudStorage(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getDevCloudStorage(token,deviceId), callback, 203, CloudStorageBean.class);
    }

    public void getDevSerList(BaseProtocol.OnHttpCallback callback, String token,String userId){
        super.execute(super.getHttpService().getDevSerList(token,userId), callback, 206, CommonBean.class);
    }

    public void getUserDevService(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getUserDevService(token), callback, 205, CommonBean.class);
    }

    /**
     * The sharing requests use tags 150 to 156. Cancelling is keyed by shareId, while
     * getShareListByCode (152) is keyed by a share code of the kind getShareCode (150) fetches.
     */
    public void cancelShare(BaseProtocol.OnHttpCallback callback, String token,String shareId){
        super.execute(super.getHttpService().cancelShare(token,shareId), callback, 151, CommonBean.class);
    }

    public void mdfDevVersion(BaseProtocol.OnHttpCallback callback, String token,String deviceId,String version){
        super.execute(super.getHttpService().mdfDevVersion(token,deviceId,version), callback, 155, CommonBean.class);
    }

    public void shareDevices(BaseProtocol.OnHttpCallback callback, String token,String userId){
        super.execute(super.getHttpService().shareDevices(token,userId), callback, 154, CommonBean.class);
    }

    public void getShareList(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getShareList(token), callback, 153, CommonBean.class);
    }

    public void cancelUpdate(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().cancelUpdate(token,deviceId), callback, 156, CommonBean.class);
    }

    public void getShareListByCode(BaseProtocol.OnHttpCallback callback, String token,String code){
        super.execute(super.getHttpService().getShareListByCode(token,code), callback, 152, CommonBean.class);
    }

    public void getUnShowAdBatch(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getUnShowAdBatch(token), callback, 264, DeviceUnShowAdBean.class);
    }

    public void usePoint(BaseProtocol.OnHttpCallback callback, String token,String userId,String pointId){
        super.execute(super.getHttpService().usePoint(token,userId,pointId), callback, 254, CommonBean.class);
    }

    public void uniAdNotify(BaseProtocol.OnHttpCallback callback, String token,String id){
        super.execute(super.getHttpService().uniAdNotify(token,id), callback, 251, CommonBean.class);
    }

    public void getAndroidAdSource(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getAndroidAdSource(token), callback, 263, DeviceAdSourceBean.class);
    }

    /**
     * The list of setting types is forwarded as given, without a copy or an emptiness check, under
     * tag 110.
     */
    public void getSettingListByType(BaseProtocol.OnHttpCallback callback, String token,String deviceId,List<String> list){
        super.execute(super.getHttpService().getSettingListByType(token,deviceId,list), callback, 110, CommonBean.class);
    }

    /**
     * The four picture values are Strings forwarded in the order bright, contrast, saturability,
     * sharpness. Reordering arguments of the same type would compile and send values to the wrong
     * fields.
     */
    public void settingModify(BaseProtocol.OnHttpCallback callback, String token,String userId,String deviceId,String name,String bright,String contrast,String saturability,String sharpness){
        super.execute(super.getHttpService().settingModify(token,userId,deviceId,name,bright,contrast,saturability,sharpness), callback, 109, CommonBean.class);
    }

    /**
     * Reads into DeviceSettingBean, while getSettingByUser (120) and getDeviceByCode (104) both
     * read into DeviceSettingDataBean.
     */
    public void getSettingList(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getSettingList(token,deviceId), callback, 108, DeviceSettingBean.class);
    }

    public void getSettingByUser(BaseProtocol.OnHttpCallback callback, String token,String deviceId,String userId){
        super.execute(super.getHttpService().getSettingByUser(token,deviceId,userId), callback, 120, DeviceSettingDataBean.class);
    }

    public void signInsByUserId(BaseProtocol.OnHttpCallback callback, String token,String userId,String habit){
        super.execute(super.getHttpService().signInsByUserId(token,userId,habit), callback, 259, CommonBean.class);
    }

    public void getNewVersion(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getNewVersion(token,deviceId), callback, 107, DeviceVersionBean.class);
    }

    /**
     * The unread counters use three tags: all unread (223), per device (221) and the token-only
     * getUnReadNum (222).
     */
    public void getAllUnReadNum(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getAllUnReadNum(token), callback, 223, CommonBean.class);
    }

    public void getDevUnReadNum(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getDevUnReadNum(token,deviceId), callback, 221, CommonBean.class);
    }

    public void getUnReadNum(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().getUnReadNum(token), callback, 222, CommonBean.class);
    }

    public void readBydev(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().readBydev(token,deviceId), callback, 224, CommonBean.class);
    }

    /**
     * The tag is negative, -221, which keeps it distinct from getDevUnReadNum's 221. delVideoFile
     * uses -222 beside getUnReadNum's 222 in the same way.
     */
    public void removeAlert(BaseProtocol.OnHttpCallback callback, String token,String removeId){
        super.execute(super.getHttpService().removeAlert(token,removeId), callback, -221, CommonBean.class);
    }

    public void readRecord(BaseProtocol.OnHttpCallback callback, String token,String readId){
        super.execute(super.getHttpService().readRecord(token,readId), callback, 225, CommonBean.class);
    }

    public void searchA9(BaseProtocol.OnHttpCallback callback, String token,VideoFileSearchBean bean){
        super.execute(super.getHttpService().searchA9(token,bean), callback, 226, CommonBean.class);
    }

    public void unbindDevices(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().unbindDevices(token,deviceId), callback, 102, CommonBean.class);
    }
    public void reNameDevice(BaseProtocol.OnHttpCallback callback, String token,String id,String name){
        super.execute(super.getHttpService().reNameDevice(token,id,name), callback, 103, CommonBean.class);
    }

    public void getDeviceByCode(BaseProtocol.OnHttpCallback callback, String token,String code){
        super.execute(super.getHttpService().getDeviceByCode(token,code), callback, 104, DeviceSettingDataBean.class);
    }

    /**
     * Device type and user id are forwarded together, and the reply is read into DeviceListBean
     * under tag 101.
     */
    public void getDevicesListByType(BaseProtocol.OnHttpCallback callback, String token,String deviceType,String userId){
        super.execute(super.getHttpService().getDevicesListByType(token,deviceType,userId), callback, 101, DeviceListBean.class);
    }

    public void reName(BaseProtocol.OnHttpCallback callback, String token,String name){
        super.execute(super.getHttpService().reName(token,name), callback, 174, CommonBean.class);
    }

    public void checkSubCgi(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().checkSubCgi(token), callback, 176, CommonBean.class);
    }

    public void setCID(BaseProtocol.OnHttpCallback callback, String token,String cid){
        super.execute(super.getHttpService().setCID(token,cid), callback, 175, CommonBean.class);
    }

    /**
     * Sends the path String itself to the service method. Anything done with the file at that path
     * happens inside that method.
     */
    public void uploadFile(BaseProtocol.OnHttpCallback callback, String token,String filePath){
        super.execute(super.getHttpService().uploadFile(token,filePath), callback, 173, CommonBean.class);
    }

    public void sendFeedback(BaseProtocol.OnHttpCallback callback, String token,SubProblemReqBean bean){
        super.execute(super.getHttpService().sendFeedback(token,bean), callback, 172, CommonBean.class);
    }

    /**
     * The time zone is a primitive int, so a caller cannot pass null here. Tags 170 to 176 cover
     * these account-level settings.
     */
    public void setTimeZone(BaseProtocol.OnHttpCallback callback, String token,int timeZone){
        super.execute(super.getHttpService().setTimeZone(token,timeZone), callback, 170, CommonBean.class);
    }

    public void setLangage(BaseProtocol.OnHttpCallback callback, String token,String langage,ReqSetLanguageBean bean){
        super.execute(super.getHttpService().setLangage(token,langage), callback, 171, CommonBean.class);
    }

    /**
     * sysOrderByIdSearch below makes the same sysOrderSearch service call with the same bean type.
     * Only the tag passed to execute differs, 311 here and 314 there.
     */
    public void sysOrderSearch(BaseProtocol.OnHttpCallback callback, String token,ReqOrderBean bean){
        super.execute(super.getHttpService().sysOrderSearch(token,bean), callback, 311, CloudOrderBean.class);
    }

    /**
     * The bean contents decide which orders the server is asked for, and tag 314 is all that
     * separates this reply from sysOrderSearch's.
     */
    public void sysOrderByIdSearch(BaseProtocol.OnHttpCallback callback, String token,ReqOrderBean bean){
        super.execute(super.getHttpService().sysOrderSearch(token,bean), callback, 314, CloudOrderBean.class);
    }

    /**
     * Reads package offers into CloudPackageBean under tag 310, next to the order search tags 311
     * and 314.
     */
    public void productInfoSearch(BaseProtocol.OnHttpCallback callback, String token,ReqProInfoBean bean){
        super.execute(super.getHttpService().productInfoSearch(token,bean), callback, 310, CloudPackageBean.class);
    }

    /**
     * The three Google Play requests send the same GooglePlayBean type with different tags:
     * subscriptions 308, products 309 and notify 306.
     */
    public void purchasesSubscriptionsGet(BaseProtocol.OnHttpCallback callback, String token, GooglePlayBean bean){
        super.execute(super.getHttpService().purchasesSubscriptionsGet(token,bean), callback, 308, CommonBean.class);
    }

    public void purchasesProductsGet(BaseProtocol.OnHttpCallback callback, String token, GooglePlayBean bean){
        super.execute(super.getHttpService().purchasesProductsGet(token,bean), callback, 309, CommonBean.class);
    }

    public void googlePalyNotify(BaseProtocol.OnHttpCallback callback, String token, GooglePlayBean bean){
        super.execute(super.getHttpService().googlePalyNotify(token,bean), callback, 306, CommonBean.class);
    }

    /**
     * The re-get requests (PayPal 304, WeChat 302, Alipay 300) are keyed by an existing
     * sysOrderId. Each matching get request is keyed by item and user instead.
     */
    public void reGetPayPalInfo(BaseProtocol.OnHttpCallback callback, String token,String sysOrderId){
        super.execute(super.getHttpService().reGetPayPalInfo(token,sysOrderId), callback, 304, CommonBean.class);
    }

    public void getPayPalInfo(BaseProtocol.OnHttpCallback callback, String token,String itemId,String userId){
        super.execute(super.getHttpService().getPayPalInfo(token,itemId,userId), callback, 305, CommonBean.class);
    }

    public void createGoogleOrder(BaseProtocol.OnHttpCallback callback, String token,String itemId,String userId){
        super.execute(super.getHttpService().createGoogleOrder(token,itemId,userId), callback, 307, CommonBean.class);
    }

    public void reGetWxPayInfo(BaseProtocol.OnHttpCallback callback, String token,String sysOrderId){
        super.execute(super.getHttpService().reGetWxPayInfo(token,sysOrderId), callback, 302, CommonBean.class);
    }

    /**
     * The argument order here is userId then itemId, while getPayPalInfo, createGoogleOrder,
     * getAliPayInfo and lakalaCreateOrder take itemId first. Both are Strings, so a swapped call
     * compiles.
     */
    public void getWxPayInfo(BaseProtocol.OnHttpCallback callback, String token,String userId,String itemId){
        super.execute(super.getHttpService().getWxPayInfo(token,userId,itemId), callback, 303, WxPayResBean.class);
    }

    public void reGetAlPayInfo(BaseProtocol.OnHttpCallback callback, String token,String sysOrderId){
        super.execute(super.getHttpService().reGetAlPayInfo(token,sysOrderId), callback, 300, CommonBean.class);
    }

    /**
     * The client type is forwarded as a fourth String after itemId and userId, under tag 301.
     */
    public void getAliPayInfo(BaseProtocol.OnHttpCallback callback, String token,String itemId,String userId,String clintType){
        super.execute(super.getHttpService().getAliPayInfo(token,itemId,userId,clintType), callback, 301, CommonBean.class);
    }

    /**
     * Only this order request reads into a dedicated result type, LakalaPayResultBean, under tag
     * 312. The matching notify (313) takes only the token.
     */
    public void lakalaCreateOrder(BaseProtocol.OnHttpCallback callback, String token,String itemId,String userId){
        super.execute(super.getHttpService().lakalaCreateOrder(token,itemId,userId), callback, 312, LakalaPayResultBean.class);
    }

    public void lakalaNotify(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().lakalaNotify(token), callback, 313, CommonBean.class);
    }

    /**
     * Gains use tag 256 and uses use tag 255, each with its own reply type, while both send the
     * shared query bean.
     */
    public void pointsGainsSearch(BaseProtocol.OnHttpCallback callback, String token,VideoFileSearchBean bean){
        super.execute(super.getHttpService().pointsGainsSearch(token,bean), callback, 256, PointsGainsSearchBean.class);
    }

    public void pointsUseSearch(BaseProtocol.OnHttpCallback callback, String token,VideoFileSearchBean bean){
        super.execute(super.getHttpService().pointsUseSearch(token,bean), callback, 255, PointsUseSearchBean.class);
    }

    /**
     * This token-only sign-in (258) is separate from signInsByUserId (259), which also sends a
     * userId and a habit value.
     */
    public void pointsSignIn(BaseProtocol.OnHttpCallback callback, String token){
        super.execute(super.getHttpService().pointsSignIn(token), callback, 258, CommonBean.class);
    }

    /**
     * Takes no token, only login name, password and phone ids. register (tag 0) and login (tag 1)
     * share parameters and the LoginBean reply type, so the tag is what tells the two replies
     * apart.
     */
    public void register(OnHttpCallback callback, String firstLogName, String pwd, String phonePsuIDs) {
        super.execute(super.getHttpService().register(firstLogName, pwd, phonePsuIDs), callback, 0, LoginBean.class);
    }

    public void login(OnHttpCallback callback, String firstLogName, String pwd, String phonePsuIDs) {
        super.execute(super.getHttpService().login(firstLogName, pwd, phonePsuIDs), callback, 1, LoginBean.class);
    }

    /**
     * AdReq, AdShow and AppOpenRecord take no token and are built on getHttpServiceAd with an
     * empty argument, while getTmpAuthToken and setError pass a full base address. Their tags are
     * 118, 119 and 117.
     */
    public void AdReq(BaseProtocol.OnHttpCallback callback, String userId,String adId,String adType){
        super.execute(super.getHttpServiceAd("").AdReq(userId,adId,adType), callback, 118, CommonBean.class);
    }

    public void AdShow(BaseProtocol.OnHttpCallback callback, String userId,String adId,String adType){
        super.execute(super.getHttpServiceAd("").AdShow(userId,adId,adType), callback, 119, CommonBean.class);
    }

    public void AppOpenRecord(BaseProtocol.OnHttpCallback callback, String userId){
        super.execute(super.getHttpServiceAd("").AppOpenRecord(userId), callback, 117, CommonBean.class);
    }

    /**
     * alertRecordSearch and apiUnifiedMessage both read into MessageRecordBean, under tags 220 and
     * 228.
     */
    public void alertRecordSearch(BaseProtocol.OnHttpCallback callback, String token,VideoFileSearchBean bean){
        super.execute(super.getHttpService().alertRecordSearch(token,bean), callback, 220, MessageRecordBean.class);
    }

    /**
     * The status is a primitive int and the setting is named by a String. paramSettingModify (111)
     * follows the same pattern with an extra type String.
     */
    public void alertSettingModify(BaseProtocol.OnHttpCallback callback, String token,String deviceId,int status,String name){
        super.execute(super.getHttpService().alertSettingModify(token,deviceId,status,name), callback, 112, CommonBean.class);
    }

    /**
     * The two MQTT requests differ in their ids. The online check sends userId and deviceId (115),
     * and the setting push sends deviceId and a setting String (114).
     */
    public void apiMqttIsOnLine(BaseProtocol.OnHttpCallback callback, String token,String userId,String deviceId){
        super.execute(super.getHttpService().apiMqttIsOnLine(token,userId,deviceId), callback, 115, CommonBean.class);
    }

    public void apiMqttSendSetting(BaseProtocol.OnHttpCallback callback, String token,String deviceId,String setting){
        super.execute(super.getHttpService().apiMqttSendSetting(token,deviceId,setting), callback, 114, CommonBean.class);
    }

    /**
     * Reads into DeviceWatchingBean under tag 106, among the device tags.
     */
    public void apiServerWatching(BaseProtocol.OnHttpCallback callback, String token,String userId,String deviceId){
        super.execute(super.getHttpService().apiServerWatching(token,userId,deviceId), callback, 106, DeviceWatchingBean.class);
    }

    public void apiUnifiedMessage(BaseProtocol.OnHttpCallback callback, String token,VideoFileSearchBean bean){
        super.execute(super.getHttpService().apiUnifiedMessage(token,bean), callback, 228, MessageRecordBean.class);
    }

    /**
     * The OTA check sends a ReqCheckOtaBean and reads into CheckOtaBean under tag 391.
     */
    public void checkOta(BaseProtocol.OnHttpCallback callback, String token,ReqCheckOtaBean bean){
        super.execute(super.getHttpService().checkOta(token,bean), callback, 391, CheckOtaBean.class);
    }

    /**
     * The duration is a boxed Integer, unlike the int parameters elsewhere, so a null can reach
     * the service method from here.
     */
    public void createShareVideo(BaseProtocol.OnHttpCallback callback, String token,String fileId,Integer duration){
        super.execute(super.getHttpService().createShareVideo(token,fileId,duration), callback, 381, CommonBean.class);
    }

    public void delVideoFile(BaseProtocol.OnHttpCallback callback, String token,String fileId){
        super.execute(super.getHttpService().delVideoFile(token,fileId), callback, -222, CommonBean.class);
    }

    /**
     * Shares DeviceLiveBean with getLiveViewCfg and getTmpAuthToken, so its tag 113 is what
     * identifies this reply.
     */
    public void getA9VideoConf(BaseProtocol.OnHttpCallback callback, String token,String deviceId){
        super.execute(super.getHttpService().getA9VideoConf(token,deviceId), callback, 113, DeviceLiveBean.class);
    }

    public void paramSettingModify(BaseProtocol.OnHttpCallback callback, String token,String deviceId,int value,String name,String type){
        super.execute(super.getHttpService().paramSettingModify(token,deviceId,value,name,type), callback, 111, CommonBean.class);
    }

    // error reports go to a separate log server
    public void setError(BaseProtocol.OnHttpCallback callback, String token,ErrorBean bean){
        // Tag 10000 lies far outside every other tag range in this class, so its replies cannot be
        // confused with those of any other request.
        super.execute(super.getHttpServiceAd("https://applog.example/").setError(token,bean), callback, 10000, CommonBean.class);
    }
}
