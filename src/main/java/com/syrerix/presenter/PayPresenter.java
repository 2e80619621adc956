/*
 * A thin presenter that turns each payment request from a view into one call on the inherited
 * protocol object. Each call passes the inherited callback first and the caller's tag unchanged.
 * The calls cover order creation, re-fetching payment data by trade number, notifications, and
 * product, order and purchase lookups. No method keeps state, checks its arguments or changes
 * them.
 */
package com.syrerix.presenter;

import com.syrerix.base.BasePresenter;
import com.syrerix.base.BaseView;
import com.syrerix.bean.GooglePlayBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqProInfoBean;

public class PayPresenter extends BasePresenter {

    /**
     * The view goes to BasePresenter, which supplies the mProtocol and mBaseCallback fields that
     * every method below uses.
     */
    public PayPresenter(BaseView baseView){
        super(baseView);
    }

    /**
     * This is the only creation call that also takes a device id.
     */
    public void getAliPayInfo(String tag,String userId,String type,String deviceId){
        mProtocol.getAliPayInfo(mBaseCallback,tag ,userId,type,deviceId);
    }
    public void getWxPayInfo(String tag,String userId,String type){
        mProtocol.getWxPayInfo(mBaseCallback,tag ,userId,type);
    }
    /**
     * Each re-get variant identifies the order only by its trade number, with no user or type.
     */
    public void reGetAlPayInfo(String tag,String outTradeNo){
        mProtocol.reGetAlPayInfo(mBaseCallback,tag ,outTradeNo);
    }
    public void reGetWxPayInfo(String tag,String outTradeNo){
        mProtocol.reGetWxPayInfo(mBaseCallback,tag ,outTradeNo);
    }
    public void getPayPalInfo(String tag,String userId,String type){
        mProtocol.getPayPalInfo(mBaseCallback,tag ,userId,type);
    }
    public void reGetPayPalInfo(String tag,String outTradeNo){
        mProtocol.reGetPayPalInfo(mBaseCallback,tag ,outTradeNo);
    }
    public void lakalaCreateOrder(String tag, String userId, String type){
        mProtocol.lakalaCreateOrder(mBaseCallback,tag ,userId,type);
    }
    /**
     * Sends only the tag, with no order data of its own.
     */
    public void lakalaNotify(String tag){
        mProtocol.lakalaNotify(mBaseCallback,tag );
    }
    /**
     * Each lookup passes the caller-built request bean through as it is.
     */
    public void productInfoSearch(String tag, ReqProInfoBean reqProInfoBean){
        mProtocol.productInfoSearch(mBaseCallback,tag,reqProInfoBean);
    }
    public void sysOrderSearch(String tag, ReqOrderBean reqOrderBean){
        mProtocol.sysOrderSearch(mBaseCallback,tag,reqOrderBean);
    }
    public void sysOrderByIdSearch(String tag, ReqOrderBean reqOrderBean){
        mProtocol.sysOrderByIdSearch(mBaseCallback,tag,reqOrderBean);
    }
    /**
     * The notify call and both purchase lookups take the same bean type, so one filled bean fits
     * all three.
     */
    public void googlePalyNotify(String tag, GooglePlayBean googlePlayBean){
        mProtocol.googlePalyNotify(mBaseCallback,tag,googlePlayBean);
    }
    public void purchasesProductsGet(String tag, GooglePlayBean googlePlayBean){
        mProtocol.purchasesProductsGet(mBaseCallback,tag,googlePlayBean);
    }

    public void purchasesSubscriptionsGet(String tag, GooglePlayBean googlePlayBean){
        mProtocol.purchasesSubscriptionsGet(mBaseCallback,tag,googlePlayBean);
    }
    /**
     * Creates an order from a user and a type, in the same shape as the other channels' creation
     * calls.
     */
    public void createGoogleOrder(String tag, String userId, String type){
        mProtocol.createGoogleOrder(mBaseCallback,tag,userId,type);
    }
}
