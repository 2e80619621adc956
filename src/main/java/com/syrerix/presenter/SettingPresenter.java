/*
 * Device, message, file and account-setting requests for a view, each forwarded to the same-named
 * call on the inherited mProtocol with the inherited mBaseCallback first and all other arguments
 * unchanged. No method returns a value or checks its input.
 */
package com.syrerix.presenter;

import com.syrerix.base.BasePresenter;
import com.syrerix.base.BaseView;
import com.syrerix.bean.ReqSetLanguageBean;
import com.syrerix.bean.SubProblemReqBean;
import com.syrerix.bean.VideoFileSearchBean;

public class SettingPresenter extends BasePresenter{

    public SettingPresenter(BaseView baseView) {
        super(baseView);
    }

    public void getViewDate(String cid,String devId){
        mProtocol.getViewDate(mBaseCallback,cid,devId);
    }

    /**
     * Forwards only cid and devId; no new name is passed through this method.
     */
    public void reName(String cid,String devId){
        mProtocol.reName(mBaseCallback,cid,devId);
    }

    public void getDevServiceDays(String cid,String devId){
        mProtocol.getDevServiceDays(mBaseCallback,cid,devId);
    }


    public void getDevSerList(String cid,String devId){
        mProtocol.getDevSerList(mBaseCallback,cid,devId);
    }

    public void getDevCloudStorage(String cid,String devId){
        mProtocol.getDevCloudStorage(mBaseCallback,cid,devId);
    }

    public void getDevRemoteVersion(String cid){
        mProtocol.getDevRemoteVersion(mBaseCallback,cid);
    }

    public void getUserDevService(String cid){
        mProtocol.getUserDevService(mBaseCallback,cid);
    }

    /**
     * Keyed by cid and devId alone, with no file identifier among its arguments.
     */
    public void delVideoFile(String cid,String devId){
        mProtocol.delVideoFile(mBaseCallback,cid,devId);
    }

    public void videoFileSpaceSize(String cid,String devId){
        mProtocol.videoFileSpaceSize(mBaseCallback,cid,devId);
    }

    /**
     * apiUnifiedMessage, videoFileSearch, alertRecordSearch and searchA9 all take a
     * VideoFileSearchBean and differ only in the protocol call they reach.
     */
    public void apiUnifiedMessage(String cid, VideoFileSearchBean input){
        mProtocol.apiUnifiedMessage(mBaseCallback,cid,input);
    }
    public void getAllUnReadNum(String cid){
        mProtocol.getAllUnReadNum(mBaseCallback,cid);
    }

    public void uploadFile(String cid,String file){
        mProtocol.uploadFile(mBaseCallback,cid,file);
    }

    public void getUnReadNum(String cid){
        mProtocol.getUnReadNum(mBaseCallback,cid);
    }

    public void getDevUnReadNum(String cid,String devId){
        mProtocol.getDevUnReadNum(mBaseCallback,cid,devId);
    }
    public void readBydev(String cid,String devId){
        mProtocol.readBydev(mBaseCallback,cid,devId);
    }

    public void readRecord(String cid,String reader){
        mProtocol.readRecord(mBaseCallback,cid,reader);
    }


    public void videoFileSearch(String cid, VideoFileSearchBean input){
        mProtocol.videoFileSearch(mBaseCallback,cid,input);
    }

    public void alertRecordSearch(String cid,VideoFileSearchBean input){
        mProtocol.alertRecordSearch(mBaseCallback,cid,input);
    }

    /**
     * ids arrives as one string and is forwarded without splitting or validation.
     */
    public void removeAlert(String cid,String ids){
        mProtocol.removeAlert(mBaseCallback,cid,ids);
    }

    /**
     * timeZone is the only int parameter in this presenter and is passed on without any range
     * check.
     */
    public void setTimeZone(String cid,int timeZone){
        mProtocol.setTimeZone(mBaseCallback,cid,timeZone);
    }

    /**
     * cid, userId and the ReqSetLanguageBean are forwarded in that order after the callback.
     */
    public void setLangage(String cid, String userId, ReqSetLanguageBean languageBean){
        mProtocol.setLangage(mBaseCallback,cid,userId,languageBean);
    }

    public void setCID(String cid,String user){
        mProtocol.setCID(mBaseCallback,cid,user);
    }

    public void checkSubCgi(String cid){
        mProtocol.checkSubCgi(mBaseCallback,cid);
    }

    public void sendFeedback(String cid, SubProblemReqBean input){
        // Feedback content travels inside the SubProblemReqBean, which is forwarded without
        // checks.
        mProtocol.sendFeedback(mBaseCallback,cid,input);

    }

    public void searchA9(String cid, VideoFileSearchBean input){
        mProtocol.searchA9(mBaseCallback,cid,input);
    }
}
