/*
 * Thin presenter whose every method forwards its arguments unchanged to the same-named call on the
 * inherited mProtocol, passing the inherited mBaseCallback first; it covers ad display and
 * requests, the ad source lookup, register, login and an app-open record.
 */
package com.syrerix.presenter;

import com.syrerix.base.BasePresenter;
import com.syrerix.base.BaseView;

public class LoginPresenter extends BasePresenter{

    public LoginPresenter(BaseView baseView) {
        super(baseView);
    }


    public void AdShow(String cid,String adspaceid,String app_id){
        mProtocol.AdShow(mBaseCallback,cid,adspaceid,app_id);
    }


    public void AdReq(String cid,String adspaceid,String app_id){
        mProtocol.AdReq(mBaseCallback,cid,adspaceid,app_id);
    }


    /*安卓广告源*/
    public void getAndroidAdSource(String cid){
        mProtocol.getAndroidAdSource(mBaseCallback,cid);
    }

    /**
     * Account, password and type are passed through with no checks here.
     */
    public void register(String account, String password, String type){
        mProtocol.register(mBaseCallback,account,password,type);
    }

    public void login(String account, String password, String type){
        mProtocol.login(mBaseCallback,account,password,type);
    }

    public void AppOpenRecord(String cid){
        mProtocol.AppOpenRecord(mBaseCallback,cid);
    }
}
