/*
 * Points, sign-in, lottery, notice and version requests exposed to a view. Each method forwards to
 * the same-named call on the inherited mProtocol with the inherited mBaseCallback placed first.
 * Only getActiveInfo alters its arguments before forwarding; every other parameter passes through
 * unchanged, and no method returns a value.
 */
package com.syrerix.presenter;

import android.text.TextUtils;

import com.syrerix.base.BasePresenter;
import com.syrerix.base.BaseView;
import com.syrerix.bean.VideoFileSearchBean;

public class PointsPresenter extends BasePresenter {

    public PointsPresenter(BaseView baseView) {
        super(baseView);
    }

    /**
     * 通知后台广告请求
     * @param userId
     */
    public void uniAdNotify(String cid,String userId){
        mProtocol.uniAdNotify(mBaseCallback,cid,userId);
    }

    /**
     * 获取sdkList配置
     */
    public void getUnShowAdBatch(String cid){
        mProtocol.getUnShowAdBatch(mBaseCallback,cid);
    }

    /**
     * 获取用户积分信息
     */
    public void getPointInfo(String cid){
        mProtocol.getPointInfo(mBaseCallback,cid);
    }

    /**
     * 活动积分信息
     */
    public void getActiveInfo(String token, String mac){
        // Null or empty token and mac are sent as empty strings, so the protocol call never
        // receives null for either; for example, a null token with mac AA forwards an empty string
        // and AA.
        mProtocol.getActiveInfo(mBaseCallback,TextUtils.isEmpty(token)?"":token,TextUtils.isEmpty(mac)?"":mac);
    }


    /**
     * 获取积分规则刷新日期信息
     */
    public void getRefreshDate(String cid){
        mProtocol.getRefreshDate(mBaseCallback,cid);
    }

    /**
     * 签到
     */
    public void pointsSignIn(String cid){
        mProtocol.pointsSignIn(mBaseCallback,cid);
    }

    /**
     * 积分获取列表
     * @param input
     */
    public void pointsGainsSearch(String cid, VideoFileSearchBean input){
        // pointsGainsSearch and pointsUseSearch take the same VideoFileSearchBean input and differ
        // only in the protocol call they reach.
        mProtocol.pointsGainsSearch(mBaseCallback,cid,input);
    }

    /**
     * 积分消费列表
     * @param input
     */
    public void pointsUseSearch(String cid, VideoFileSearchBean input){
        mProtocol.pointsUseSearch(mBaseCallback,cid,input);
    }

    public void getAllVersion(String cid){
        mProtocol.getAllVersion(mBaseCallback,cid);
    }

    /**
     * @notes  获取云配置
     **/
    public void getSerConf(String cid){
        mProtocol.getSerConf(mBaseCallback,cid);
    }

    /**
     * 抽奖执行
     */
    public void lottery(String cid,String activeId,String mac,String appVersion,String clientType){
        // Five string arguments are forwarded in this exact order; since all are strings, swapping
        // mac and appVersion at a call site would not be caught at compile time.
        mProtocol.lottery(mBaseCallback,cid,activeId,mac,appVersion,clientType);
    }

    /**
     * 抽奖出结果事件
     */
    public void activeLotteryShow(String cid){
        // The show, close and click lottery events each take only cid, so the event kind is
        // carried solely by which protocol call is made.
        mProtocol.activeLotteryShow(mBaseCallback,cid);
    }

    /**
     * 抽奖弹框关闭
     */
    public void activeLotteryClose(String cid){
        mProtocol.activeLotteryClose(mBaseCallback,cid);
    }

    /**
     * 抽奖点击免费抢
     */
    public void activeLotteryClick(String cid){
        mProtocol.activeLotteryClick(mBaseCallback,cid);
    }

    /**
     * 获取公告
     */
    public void getSysNotice(String cid) {
        mProtocol.getSysNotice(mBaseCallback,cid);
    }

    /**
     * 使用积分
     * @param cid
     * @param token
     * @param inputs
     */
    public void usePoint(String cid, String token, String inputs){
        mProtocol.usePoint(mBaseCallback,cid,token,inputs);
    }

    /**
     * 根据 id 获取课程
     * @param cid
     * @param encrypt
     */
    public void problemCourseById(String cid, String encrypt){
        mProtocol.problemCourseById(mBaseCallback,cid,encrypt);
    }


    /**
     * 设置活动sn字段
     * @param cid
     * @param token
     * @param inputs
     */
    public void useActiveItem(String cid, String token, String inputs){
        mProtocol.useActiveItem(mBaseCallback,cid,token,inputs);
    }

    /**
     * 获取签到数据
     * @param cid
     */
    public void signInsByUserId(String cid,String startTime,String endTime){
        // startTime and endTime are forwarded as raw strings; no format or ordering between them
        // is checked here.
        mProtocol.signInsByUserId(mBaseCallback,cid,startTime,endTime);
    }

    /**
     * 获取版本信息
     * @param encrypt
     */
    public void appVersionGetNewVersion(String cid,String encrypt,String versionName,String clientType){
        mProtocol.appVersionGetNewVersion(mBaseCallback,cid,encrypt,versionName,clientType);
    }

    /**
     * 手机版 菜单
     * @param nvrVersion
     * @param languageId
     * @param levelNo
     */
    public void getMenuByLanguageName(String nvrVersion,String languageId,String levelNo){
        // Unlike most methods in this presenter it takes no cid; all three arguments are passed
        // through as given.
        mProtocol.getMenuByLanguageName(mBaseCallback,nvrVersion,languageId,levelNo);
    }

    /*安卓广告源*/
    public void getAndroidAdSource(String cid){
        // Forwards exactly like LoginPresenter.getAndroidAdSource, so either presenter can fetch
        // the ad source.
        mProtocol.getAndroidAdSource(mBaseCallback,cid);
    }
}
