/*
 * Adapter base for a third-party paster ad network. loadAd first initializes the network. On
 * success it builds a CustomInfo from the server's ad info on the main thread and passes it to the
 * subclass's loadCustomAd. The subclass then reports back through the call* methods.
 * callLoadedSuccess wraps this adapter in a MsCustomPasterAd, or an OwnCustomPasterAd for own ads,
 * and the later render, exposure, click, video and close callbacks send events to the concurrent
 * listener, the loader listener or that wrapper's interaction listener. customPasterAd is shared
 * state created only by callLoadedSuccess, so the callbacks that use it expect that call to have
 * come first.
 */
package com.meishu.sdk.platform.custom.paster;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.meishu.sdk.ad.interstitial.c_2;
import com.meishu.sdk.core.ad.BaseAdSlot;
import com.meishu.sdk.core.ad.MsAdSlot;
import com.meishu.sdk.core.ad.paster.PasterAdLoadListener;
import com.meishu.sdk.core.ad.paster.PasterCommonAdLoader;
import com.meishu.sdk.core.loader.InteractionListener;
import com.meishu.sdk.core.router.log.bean.ClickAdState;
import com.meishu.sdk.core.router.log.bean.ShowAdState;
import com.meishu.sdk.core.service.logrecord.a_2;
import com.meishu.sdk.core.service.logrecord.b_2;
import com.meishu.sdk.core.utils.SdkHandler;
import com.meishu.sdk.core.utils.f_2;
import com.meishu.sdk.core.utils.h0_2;
import com.meishu.sdk.core.utils.j;
import com.meishu.sdk.core.utils.z_2;
import com.meishu.sdk.own.paster.OwnCustomPasterAd;
import com.meishu.sdk.own.paster.OwnPasterAdapter;
import com.meishu.sdk.platform.BasePlatformLoader;
import com.meishu.sdk.platform.custom.CustomFactory;
import com.meishu.sdk.platform.custom.CustomInfo;
import com.meishu.sdk.platform.custom.CustomInitLoader;

/**
 * Encapsulates the initialization and load callbacks of a custom advertising network.
 * Subclasses adapt the advertising network through loadCustomAd (Context, MsAdSlot, CustomInfo)
 * and forward its callbacks to the real listeners.
 */
public abstract class MsCustomPasterAdapter extends BasePlatformLoader<PasterCommonAdLoader, PasterAdLoadListener> {
    /**
     * Stays null until callLoadedSuccess builds it; callAdClosed and the listener step of
     * callAdExposure check for null before using it.
     */
    private MsCustomPasterAd customPasterAd; // combined ad objects for third-party advertising networks
    /**
     * Filled only by initBaseAdSlot when this adapter is an OwnPasterAdapter with a slot;
     * otherwise it stays null and the click log records -1 for both click fields.
     */
    private BaseAdSlot baseAdSlot;

    /**
     * Initializes the third-party advertising network and loads the ad once initialization succeeds
     */
    @Override
    public void loadAd() {
        // Loading only starts once initialization reports back. On failure, code 200001 goes to
        // the concurrent listener and loadCustomAd is never called.
        initADN(new CustomInitLoader.InitCallback() {
            @Override
            public void fail() {
                // Exceptions thrown by the listener are printed and swallowed so they do not
                // escape into the init callback.
                try {
                    if (getConCurrentListener() != null) {
                        getConCurrentListener().onLoadedError(200001, "ADN init error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void succ() {
                // loadCustomAd always runs on the main thread, whichever thread reported the init
                // success.
                SdkHandler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CustomInfo info = new CustomInfo();
                            // When ad info is missing or its sdk is "MS", this block is skipped
                            // and loadCustomAd receives an empty CustomInfo.
                            if(getSdkAdInfo() != null && !"MS".equals(getSdkAdInfo().getSdk())){
                                a_2.a(5, "e2", MsCustomPasterAdapter.this);
                                z_2.a(getAdLoader().getContext(), h0_2.a(getSdkAdInfo().getReq()),
                                        new j());
                                //Pass the advertising platform's app and placement info to loadCustomAd
                                info.setApp_id(getSdkAdInfo().getApp_id());
                                info.setApp_key(getSdkAdInfo().getApp_key());
                                info.setReqId(getSdkAdInfo().getReq_id());
                                info.setPid(getSdkAdInfo().getPid());
                                // A drawing value of exactly 1 turns express off; any other value
                                // turns it on. For example, drawing 1 gives setExpress(false) and
                                // drawing 2 gives setExpress(true).
                                if (getSdkAdInfo().getDrawing() == 1){
                                    info.setExpress(false);
                                }else {
                                    info.setExpress(true);
                                }
                            }
                            // Runs in both branches, so the subclass is always asked to load once
                            // init succeeds, unless an earlier step throws.
                            loadCustomAd(getAdLoader().getContext(), getAdLoader().getAdSlot(), info);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                callLoadedError(200001, "ADN load error");
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * An existing baseAdSlot is kept when the own adapter returns null, so a slot seen once
     * survives later calls.
     */
    private void initBaseAdSlot() {
        if (this instanceof OwnPasterAdapter) {
            if (((OwnPasterAdapter) this).getBaseAdSlot() != null) {
                baseAdSlot =  ((OwnPasterAdapter) this).getBaseAdSlot();
            }
        }
    }

    /**
     * Call the interface load third-party advertising network ad
     *
     * @param context
     * @param adSlot
     * @param info
     */
    public abstract void loadCustomAd(Context context, MsAdSlot adSlot, CustomInfo info);

    /**
     * Interface adapting the third-party advertising network callback
     */
    public void callLoadedSuccess() {
        // Own adapters get a wrapper that also carries their own paster ad; every other adapter
        // gets the plain wrapper.
        if (this instanceof OwnPasterAdapter) {
            customPasterAd = new OwnCustomPasterAd(this, getPlatform(), ((OwnPasterAdapter) this).getPasterAd());
        } else {
            customPasterAd = new MsCustomPasterAd(this, getPlatform());
        }

        // The interaction listener is attached only when the loader listener implements
        // InteractionListener; otherwise exposure, click and close events reach no interaction
        // listener.
        try {
            if (getLoaderListener() instanceof InteractionListener) {
                customPasterAd.setInteractionListener((InteractionListener) getLoaderListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same wrapper object is later passed to the render success and render error
        // callbacks.
        if (getConCurrentListener() != null) {
            getConCurrentListener().onLoadedSuccess(customPasterAd);
        }
    }

    /**
     * Interface for ad callback from the third -party advertising network
     *
     * @param ecode error code
     * @param msg   Error message
     */
    public void callLoadedError(int ecode, String msg) {
        if (getConCurrentListener() != null) {
            getConCurrentListener().onLoadedError(ecode, msg);
        }
    }

    /**
     * Interface for the render success callback from the third-party advertising network
     */
    public void callRenderSuccess() {
        // Listeners are notified before the render logging here, while callRenderError logs first
        // and then notifies.
        if (getConCurrentListener() != null) {
            getConCurrentListener().onRenderSuccess(customPasterAd);
        }
        com.meishu.sdk.core.service.logrecord.util.c_2.b(this);
        a_2.a(5, "s5", this);
    }

    /**
     * Interface for the rendering interface from the third -party advertising network
     *
     * @param ecode error code
     * @param msg   Error message
     */
    public void callRenderError(int ecode, String msg) {
        com.meishu.sdk.core.service.logrecord.util.c_2.b(this);
        a_2.a(5, "f5", this, ecode, msg);
        if (getConCurrentListener() != null) {
            getConCurrentListener().a(customPasterAd, ecode, msg);
        }
    }

    /**
     * Interface for the exposure callback from the third -party advertising network
     */
    public void callAdExposure() {
        // Impression reporting runs only when the ad info carries a non-empty imp value.
        if (!TextUtils.isEmpty(getSdkAdInfo().getImp())) {
            h0_2.a(getSdkAdInfo(), customPasterAd.getAdView());
            c_2.a(getContext(), h0_2.a(getSdkAdInfo().getImp()));
        }
        // The slot is refreshed before logging so the show state can read its fields.
        initBaseAdSlot();
        com.meishu.sdk.core.service.logrecord.util.c_2.d(this);
        a_2.a(5, "s7", this, new ShowAdState().setSuccess(b_2.a(baseAdSlot, getSdkAdInfo(), Integer.MAX_VALUE), b_2.a(baseAdSlot)));
        if (customPasterAd != null) {
            if (customPasterAd.getInteractionListener() != null) {
                customPasterAd.getInteractionListener().onAdExposure();
            }
        }
        // Own ads also notify the wrapped platform loader's concurrent listener. Any exception
        // along that chain, including a null, is silently ignored.
        try {
            if (customPasterAd instanceof OwnCustomPasterAd) {
                ((OwnCustomPasterAd) customPasterAd).getPlatformLoader().getConCurrentListener().onAdExposure();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Interface for the click interface from third -party advertising network
     */
    public void callAdClicked() {
        // Click reporting runs only when the ad info has a non-empty clk value.
        if (!TextUtils.isEmpty(getSdkAdInfo().getClk())) {
            c_2.a(getContext(), f_2.a(getSdkAdInfo().getClk(), customPasterAd));
        }
        initBaseAdSlot();
        a_2.a(5, "e8",
                this,
                new ClickAdState().setData(baseAdSlot != null ? baseAdSlot.getClkActType() : -1, baseAdSlot != null ? baseAdSlot.getClkPower() : -1));
        // Unlike callAdClosed, there is no null check on customPasterAd here, so callLoadedSuccess
        // must have run first.
        if (customPasterAd.getInteractionListener() != null) {
            customPasterAd.getInteractionListener().onAdClicked();
        }
    }

    /**
     * Callback of video loading
     */
    public void callVideoLoaded() {
        // The event is dropped when the loader listener is not a PasterAdLoadListener.
        if (getLoaderListener() instanceof PasterAdLoadListener) {
            ((PasterAdLoadListener) getLoaderListener()).onVideoLoaded();
        }
    }

    /**
     * Callback of video playback completion
     */
    public void callVideoComplete() {
        if (getLoaderListener() instanceof PasterAdLoadListener) {
            ((PasterAdLoadListener) getLoaderListener()).onVideoComplete();
        }
    }

    /**
     * The advertising used in the third -party advertising network is displayed in the interface
     *
     * @param container
     */
    public abstract void showAd(ViewGroup container);

    /**
     * Asynchronously rendering third -party advertising network also calls this method
     */
    public void render() {

    }

    public void callAdClosed() {
        if (customPasterAd != null) {
            if (customPasterAd.getInteractionListener() != null) {
                customPasterAd.getInteractionListener().onAdClosed();
            }
        }
        a_2.a(5, "click_close", this);
    }

    @Override
    public String getPlatform() {
        // The platform name comes from the init loader class named in the ad info, when one
        // resolves.
        try {
            //If there is a third advertising platform, use the third advertising platform
            if (getSdkAdInfo() != null && !TextUtils.isEmpty(getSdkAdInfo().getInitCls())) {
                CustomInitLoader loader = CustomFactory.getInitLoader(getSdkAdInfo().getInitCls());
                if (loader != null) {
                    return loader.getPlatform();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback when there is no ad info, no init class, no matching loader, or the lookup
        // throws.
        return "MS";
    }

    /**
     * The ecpm is stored as a decimal string, so 150 becomes "150". It is ignored when there is no
     * ad info.
     */
    public void setEcpm(int ecpm) {
        if (getSdkAdInfo() != null) {
            getSdkAdInfo().setEcpm(String.valueOf(ecpm));
        }
    }

}
