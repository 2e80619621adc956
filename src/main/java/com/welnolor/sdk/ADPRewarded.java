/*
 * Loads and shows one rewarded ad for a configured unit, choosing among the "google", "mintegral",
 * "bigo", "pangle" and "unity" sources and falling through to other queued sources when a load
 * fails. loadAd resets state and calls loadAdpAd, which validates the unit against
 * AdConfigHolder.adInfo, picks a starting source and builds the fallback queue. sdkLoadAd then
 * dispatches by source name to one of the per-network loaders. When sources remain, each loader's
 * failure callback calls reLoadAD, which drops the failed source and dispatches the next one. The
 * loaded and loading flags, adType, currentSource and sourceQueue are shared by all these
 * callbacks, and show routes on whatever adType the last loader set. Outcomes go to the
 * AdViewListener and to the AdLogBase log helpers.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.welnolor.sdk.dto.AdError;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;

import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.RewardAdInteractionListener;
import sg.bigo.ads.api.RewardVideoAd;
import sg.bigo.ads.api.RewardVideoAdLoader;
import sg.bigo.ads.api.RewardVideoAdRequest;
import sg.bigo.ads.controller.loader.AbstractAdLoader;

public class ADPRewarded extends AdLogBase{

    /**
     * Holds the application context rather than the one passed in, so an Activity given to the
     * constructor is not retained; null only when the constructor received null.
     */
    private Context context;
    /**
     * May be null; every callback in this class checks it before forwarding an event.
     */
    private AdViewListener adViewListener;

    private RewardedVideoAd facebookRewardedAd;
    private PAGRewardedAd pangleAd;

    /**
     * The "Reward" unit whose id matches adUnitId, found in loadAdpAd; passed to the limit check
     * and to every impression record.
     */
    private AdList adUnit;

    private MBRewardVideoHandler mintegralHandler;
    /**
     * Matched against the configured units in loadAdpAd and passed as the unit id to every log
     * call; null makes loadAdpAd fail with B001.
     */
    private String adUnitId = "";
    private String initialAdUnitId = "";
    private RewardedAd admobRewardedAd;

    private RewardVideoAd bigoAd;
    /**
     * Starts at 1, so calling show() before any load takes the AdMob path; each loader overwrites
     * it so show() picks the matching network.
     */
    private int adType = 1;// 1 admob ; 2 mintegral; 3 bigo; 5 pangle; 6 unity
    /**
     * Set true only by a network's load-success path; cleared by load failures and by some show,
     * close or complete callbacks. isLoaded returns it unchanged.
     */
    private boolean loaded = false;
    /**
     * Guards loadAd against starting a second load while one is in progress; cleared by
     * returnError, destroy, show and the close or fallback paths.
     */
    private boolean loading = false;
    private boolean reloading;

    private boolean unusedFlag = false;

    //开源渠道队列
    private ArrayList<SourceVO> sourceQueue = new ArrayList<>();
    /**
     * The source being loaded or shown; every log call receives it so events are attributed to the
     * right source, and reLoadAD replaces it with the next queued entry.
     */
    private SourceVO currentSource;
    private boolean destroyed = false;

    /**
     * Defaults to true and is replaced by the unit's setting in loadAdpAd; it gates only the
     * logError calls, not the request, load, show, click or reward logs.
     */
    private boolean openLogs = true;

    /**
     * Empty until a Unity load succeeds; show() treats an empty or null value as "no Unity ad
     * ready".
     */
    private String unityPlacementId = "";

    /**
     * Callbacks for the host app; onAdFailed receives the code and message passed to returnError,
     * without the source type. Depending on the network, onUserEarnedReward can arrive before or
     * without onAdClose.
     */
    public interface AdViewListener {
        void onAdClicked();

        void onAdClose();

        void onAdFailed(AdError loadAdError);
        void onAdLoaded();
        void onAdOpen();

        void onUserEarnedReward();
    }

    /**
     * Casts to Context so both constructors share the same path and keep only the application
     * context.
     */
    public ADPRewarded(Activity context) {
        this((Context) context);
    }

    public ADPRewarded(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Releases the Facebook and Bigo ad objects if present and clears loading so a later loadAd is
     * accepted; loaded and the other networks' ad objects are left as they are.
     */
    public void destroy() {
        if (facebookRewardedAd != null) {
            facebookRewardedAd.destroy();
        }

        if (bigoAd != null) {
            bigoAd.destroy();
        }

        this.loading = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Refreshes the configuration before every attempt, including a rejected one, so loadAdpAd
     * reads the current AdConfigHolder.adInfo.
     */
    public void loadAd() {
        //判断并加载
        AdConfigHolder.refresh(context);

        // Clearing the queue here is what makes loadAdpAd build a fresh fallback queue for this
        // load.
        if(!loading){
            clearSatus();
            this.loading = true;
            this.reloading = false;
            sourceQueue.clear();
            this.loadAdpAd();
        } else {
            Log.i("ADP_SDK", "已经加载不能重复加载");
            returnError("ADP_SDK", "-1", "不要重复加载");
        }
    }

    private final String testUnitId = "ADP_TEST_UNIT_ID";

    /**
     * Sets both ids; call before loadAd, because loadAdpAd matches the configuration against
     * adUnitId.
     */
    public void setAdUnitId(String adId) {
        this.adUnitId = adId;
        this.initialAdUnitId = adId;
    }

    public void setAdViewListener(AdViewListener adListener) {
        this.adViewListener = adListener;
    }

    /**
     * Clears loading before routing, so loadAd is accepted again once show is called; a missing or
     * unusable ad for the selected network is reported as B005 through returnError.
     */
    public void show(Activity activity) {
        ADP.startPreload(activity, 2);
        loading = false;
        if (1 == adType) {
            showGoogle(activity);
        } else if (2 == adType) {
            showMintegral(activity);
        } else if (3 == adType) {
            // A Bigo ad that has expired since loading is not shown; it is reported as B005 like a
            // missing one.
            if (context == null || bigoAd == null || bigoAd.isExpired()) {
                returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
                return;
            }
            bigoAd.show();
        } else if (5 == adType){
            if (context == null || pangleAd == null ){
                returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
                return;
            }
            pangleAd.show(activity);

        } else if (6 == adType){
            // unityPlacementId is set only by a successful Unity load, so an empty value means
            // nothing was loaded for this adType.
            if (context == null ||unityPlacementId == null|| unityPlacementId.length() <= 0 ){
                returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
                return;
            }
            showUnity(activity);
        }
    }

    /**
     * Shows only when the Mintegral handler exists and reports itself ready; otherwise B005 is
     * reported and nothing is shown.
     */
    private void showMintegral(Activity activity) {
        if (mintegralHandler == null || !mintegralHandler.isReady()) {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
            return;
        }
        mintegralHandler.show();
    }

    /**
     * The full-screen callback is attached before show so that impression, click, dismiss and
     * show-failure events from this ad are captured; reward is delivered through the separate
     * listener passed to show.
     */
    private void showGoogle(Activity activity) {
        if (admobRewardedAd == null) {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
            return;
        }

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                clickLogs(context, adUnitId, "google", "3", currentSource);

                if (adViewListener != null) {
                    adViewListener.onAdClicked();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // A shown AdMob rewarded ad cannot be shown again, so the reference is dropped on
                // dismissal and show() reports B005 until another load.
                admobRewardedAd = null;

                if (adViewListener != null){
                    adViewListener.onAdClose();
                }

                loading = false;

                admobRewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                // A show failure clears the ad and the loaded flag, then reports the AdMob error
                // code and message through returnError.
                admobRewardedAd = null;
                loaded = false;
                returnError("google", adError.getCode() + "", adError.getMessage());
                loading = false;
            }

            @Override
            public void onAdImpression() {
                // Each network's show-start callback does the same three things: log the show,
                // record the impression on adUnit through AdConfigHolder, and tell the listener
                // the ad opened.
                showLogs(context, adUnitId, "google", "3", currentSource);

                AdConfigHolder.recordImpression(adUnit,context);

                if (adViewListener != null){
                    adViewListener.onAdOpen();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {

            }
        };

        admobRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);

        //show
        admobRewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (adViewListener != null) {
                    adViewListener.onUserEarnedReward();
                }
                loading = false;

                rewardLogs(context, adUnitId, "google", "3", currentSource);

                // Stores the reward time as epoch milliseconds in text under "rewarded_time"; any
                // storage exception is swallowed so the reward already delivered is not disturbed.
                // Only the AdMob path writes this value.
                try {
                    IPSharedPreferencesUtil cacheUtil = new IPSharedPreferencesUtil(ADPRewarded.this.context);
                    cacheUtil.putString("rewarded_time", "" + System.currentTimeMillis());
                } catch (Exception e) {
                }
            }
        });
    }

    private void showUnity(Activity activity) {
        // Shows the placement stored by the last Unity load; a show failure clears both flags and
        // reports the Unity error name joined with its message.
        UnityAds.show(activity, unityPlacementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                loaded = false;
                loading = false;
                returnError("unity", "-1", error.name() + message);
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                showLogs(context, adUnitId, "unity", "3", currentSource);

                AdConfigHolder.recordImpression(adUnit,context);

                if (adViewListener != null){
                    adViewListener.onAdOpen();
                }
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                clickLogs(context, adUnitId, "unity", "3", currentSource);

                if (adViewListener != null) {
                    adViewListener.onAdClicked();
                }
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Reward is granted only for the COMPLETED state; a skipped show still reaches the
                // close notification below but gives no reward.
                if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                    if (adViewListener != null) {
                        adViewListener.onUserEarnedReward();
                    }

                    loading = false;

                    rewardLogs(context, adUnitId, "unity", "3", currentSource);
                }
                // The show completes when the ad closes, completed or skipped.
                if (adViewListener != null) {
                    adViewListener.onAdClose();
                }
            }
        });
    }

    /**
     * Expects the id as "unit#placement": for example "u1#p1" gives unit "u1" and placement "p1",
     * and any text after a second '#' is ignored. A null id or one without '#' is reported at once
     * without trying another source.
     */
    private void loadMintegral(String id) {
        if (id == null) {
            returnError("adpsdk", "-1", "adid is null");
            return;
        }

        if (!("" + id).contains("#")) {
            returnError("adpsdk", "-1", "mintegral id is exception");
            return;
        }

        String mintegralUnitId = id.split("#")[0];
        String mintegralPlacementId = id.split("#")[1];

        // Set before the handler is created so show() routes to showMintegral for this load.
        adType = 2;
        requestLogs(context, adUnitId, "mintegral", "3", currentSource);

        mintegralHandler = new MBRewardVideoHandler(context, mintegralUnitId, mintegralPlacementId);
        // 音频控制 参数值 1-开启有声模式，2-开启静音模式
        mintegralHandler.playVideoMute(2);

        mintegralHandler.setRewardPlus(true);//开启加一步的奖励给用户

        mintegralHandler.setRewardVideoListener(new RewardVideoListener() {

            @Override
            public void onAdShow(MBridgeIds ids) {
                showLogs(context, adUnitId, "mintegral", "3", currentSource);

                AdConfigHolder.recordImpression(adUnit,context);

                if (adViewListener != null){
                    adViewListener.onAdOpen();
                }
            }

            @Override
            public void onShowFail(MBridgeIds ids, String errorMsg) {

            }

            @Override
            public void onVideoLoadSuccess(MBridgeIds ads) {
                // Loaded is reported on video load success; the earlier onLoadSuccess callback is
                // left empty, so the listener hears onAdLoaded only once the video load succeeds.
                loadSuccessLogs(context, adUnitId, "mintegral", "3", currentSource);

                loaded = true;

                if (adViewListener != null){
                    adViewListener.onAdLoaded();
                }
            }

            @Override
            public void onLoadSuccess(MBridgeIds ids) {

            }

            @Override
            public void onVideoLoadFail(MBridgeIds ids, String errorMsg) {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "mintegral#" + errorMsg, "3", "mintegral");
                }
                loaded = false;

                // An empty queue means no other source is left, so the failure goes to the
                // listener; otherwise reLoadAD synchronously dispatches the next source.
                if(sourceQueue.size() <= 0){
                    returnError("mintegral", "-1", errorMsg + "");
                } else {
                    reLoadAD(); //重新调用加载
                    loading = false;
                }
            }

            @Override
            public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
                admobRewardedAd = null;

                if (adViewListener != null){
                    adViewListener.onAdClose();
                }

                // Closing clears both flags, so isLoaded reports false and a new loadAd is
                // accepted.
                loading = false;

                loaded = false;
            }

            @Override
            public void onVideoAdClicked(MBridgeIds ids) {

                if (adViewListener != null){
                    adViewListener.onAdClicked();
                }

                clickLogs(context, adUnitId, "mintegral", "3", currentSource);
            }

            @Override
            public void onVideoComplete(MBridgeIds ids) {

                // For Mintegral the reward is granted when the video finishes playing, and loaded
                // is cleared because the played ad cannot be reused.
                if (adViewListener != null) {
                    adViewListener.onUserEarnedReward();
                }

                rewardLogs(context, adUnitId, "mintegral", "3", currentSource);

                loaded = false;
            }

            @Override
            public void onEndcardShow(MBridgeIds ids) {

            }
        });

        mintegralHandler.load();
    }


    /**
     * Runs the checks in a fixed order and returns on the first failure without requesting any ad:
     * B001 null id, B002 missing or empty configuration or a status other than "0", B003 unknown
     * unit, B004 disabled unit, B007 limit refusal, B006 country mismatch, then B003 again for no
     * sources or no selectable source.
     */
    private void loadAdpAd() {
        if (adUnitId == null) {
            //B001：传递的参数有误
            returnError("adpsdk", "B001", context.getString(R.string.adp_B001));
            return;
        }

        //判断adUnitId是否存在
        AdInfo adConfigResponse = AdConfigHolder.adInfo;
        if (adConfigResponse != null && adConfigResponse.getAdUnits() != null && adConfigResponse.getAdUnits().size() > 0 && "0".equals(adConfigResponse.getStatus())){
            //遍历寻找合适的广告单元
            this.adUnit = null;
            // No break, so if several "Reward" units share the same id, the last one in the list
            // is used.
            for (AdList adUnit : adConfigResponse.getAdUnits()){
                if ("Reward".equals(adUnit.getType()) && adUnitId.equals(adUnit.getAdUnitId())){
                    this.adUnit = adUnit;
                }
            }
        } else {
            //B002：没有获取到配置信息
            returnError("adpsdk", "B002", context.getString(R.string.adp_B002));
            return;
        }

        if (adUnit == null){
            //B003：广告源ID不存在(开源的ID)
            returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }

        if (!adUnit.isEnable()){
            //B004：没有对应可用的广告源(开源的ID)
            returnError("adpsdk", "B004", context.getString(R.string.adp_B004));
            return;
        }

        // A non-null result is a refusal, and its text becomes the B007 message unchanged.
        String refuseMsg = AdConfigHolder.checkLimit(adUnit,context);
        if (refuseMsg != null){
            returnError("adpsdk", "B007", refuseMsg);
            return;
        }

        //验证国家是否支持
        if (context != null && adUnit.getCountrys() != null && adUnit.getCountrys().length() > 0){
            //获取当前国家编码
            String country = context.getResources().getConfiguration().locale.getCountry() + "";
            country = country.toUpperCase();
            if (!adUnit.getCountrys().contains(country)){
                returnError("adpsdk", "B006", context.getString(R.string.adp_B006));
                return;
            }
        }


        //获取到对应的渠道
        if(adUnit.getAdSource() == null || adUnit.getAdSource().isEmpty()){
            //B003：广告源ID不存在(开源的ID)
            returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }

        //设置渠道索引
        for  (int i=0; i<adUnit.getAdSource().size(); i++){
            if (adUnit.getAdSource().get(i) != null){
                adUnit.getAdSource().get(i).setIndex(i);
            }
        }

        //默认或者自动切换
        int sourceIndex = Integer.parseInt(new IPSharedPreferencesUtil(context).getString("rewarded_index", "0"));
        if(AdSourceSelector.isIndexOutOfRange(adUnit, sourceIndex)){ //索引超过最大返回0
            sourceIndex = 0;
        }

        // If reading the unit's log setting throws, the previous value of openLogs is kept.
        try {
            openLogs = adUnit.isOpenLogs();
        }catch (Exception e){}

        //获取对应的源
        currentSource = AdSourceSelector.selectSource(adUnit,sourceIndex, context);
        if (currentSource == null){
            //B003：广告源ID不存在(开源的ID)
            returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }

        // The queue is built only when empty. loadAd() clears it, so each load builds its own
        // queue, which shrinks as sources fail. Load callbacks treat an empty queue as the last
        // source and report the failure instead of falling over.
        if(sourceQueue.size() <= 0) {
            sourceQueue = AdSourceSelector.buildQueue(adUnit, currentSource);
        }

        //查到数据后
        sdkLoadAd();

        sourceIndex++;
        saveLoadType(sourceIndex + "");
    }


    /**
     * Dispatches on the source name; an unknown name clears both flags and then either reports the
     * failure when the queue is empty or logs it and moves on to the next queued source.
     */
    private void sdkLoadAd(){
        if ("google".equals(currentSource.getSource())){
            //加载google
            loadGoogle(currentSource.getId());
        }else if ("mintegral".equals(currentSource.getSource())){
            loadMintegral( currentSource.getId());
        }else if ("bigo".equals(currentSource.getSource())){
            loadBigo( currentSource.getId());
        }else if ("pangle".equals(currentSource.getSource())){
            loadPangle( currentSource.getId());
        }else if ("unity".equals(currentSource.getSource())){
            loadUnity( currentSource.getId());
        } else {
            loaded = false;
            this.loading = false;
            if(sourceQueue != null && sourceQueue.size() == 0){
                returnError("adpsdk", "-1", "type error ad timed out");
            } else {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "adpsdk# ad type error", "3", "adpsdk");
                }

                reLoadAD(); //重新调用加载
            }
        }
    }

    /**
     * Uses an AdMob ad already available for this id when it can, setting loaded and calling
     * onAdLoaded immediately with no request or load-success log; otherwise it requests a new ad
     * with a default AdManagerAdRequest.
     */
    private void loadGoogle(String adId){
        adType = 1;
        //先判断后检查
        if(ADP.isAdRewardedAdAvailable(context, adId)){
            RewardedAd rewardedAd =  RewardedAd.pollAd(context, adId);
            if(rewardedAd != null){
                this.admobRewardedAd = rewardedAd;
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded();
                }
                return;
            }
        }

        requestLogs(context, adUnitId, "google", "3", currentSource);

        AdManagerAdRequest adManagerAdRequest = new AdManagerAdRequest.Builder().build();

        RewardedAd.load(context, adId, adManagerAdRequest, new RewardedAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "google#" + loadAdError.getMessage(), "3", "google");
                }
                loaded = false;

                // Same fallback rule as the other networks: an empty queue reports the AdMob code
                // and message, otherwise the next source is tried.
                if(sourceQueue.size() <= 0){
                    returnError("google", loadAdError.getCode() + "", "" + loadAdError.getMessage());
                } else{
                    reLoadAD(); //重新调用加载
                    loading = false;
                }
            }

            @Override
            public void onAdLoaded(RewardedAd loadedAd) {
                loadSuccessLogs(context, adUnitId, "google", "3", currentSource);

                admobRewardedAd = loadedAd;
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Any previous Bigo ad is destroyed first, so only the ad from this request can be shown.
     * loaded is reset before the request is sent.
     */
    private void loadBigo(String adId){
        if (adId == null) {
            returnError("adpsdk", "-1", "adid is null");
            return;
        }

        if(bigoAd != null){
            bigoAd.destroy();
            bigoAd = null;
        }

        this.loaded = false;
        this.adType = 3;

        RewardVideoAdRequest adRequest = new RewardVideoAdRequest.Builder().withSlotId(adId).build();
        AbstractAdLoader prepare = new RewardVideoAdLoader.Builder().withAdLoadListener((new AdLoadListener() {
            @Override
            public void onAdLoaded(sg.bigo.ads.api.Ad ad) {
                // The loader is built for rewarded video, so the generic Ad it passes back is cast
                // to RewardVideoAd.
                RewardVideoAd loadedAd = (RewardVideoAd) ad;
                loadSuccessLogs(context, adUnitId, "bigo", "3", currentSource);

                bigoAd = loadedAd;
                loaded = true;
                // Must follow the field assignment, because bindInteractionListener reads the ad
                // through getBigoAd.
                bindInteractionListener();

                if (adViewListener != null) {
                    adViewListener.onAdLoaded();
                }
            }

            @Override
            public void onError(sg.bigo.ads.api.AdError loadAdError) {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "bigo#" + loadAdError.getMessage(), "3", "bigo");
                }
                loaded = false;

                if(sourceQueue.size() <= 0){
                    returnError("bigo", loadAdError.getCode() + "", "" + loadAdError.getMessage());
                } else {
                    reLoadAD(); //重新调用加载
                    loading = false;
                    if(bigoAd != null){
                        bigoAd.destroy();
                        bigoAd = null;
                    }
                }
            }

            // Binds show-time events to the ad currently stored in the outer field, which
            // onAdLoaded has just set.
            private void bindInteractionListener() {
                getBigoAd().setAdInteractionListener(new RewardAdInteractionListener() {

                    public void onAdRewarded() {
                        if (adViewListener != null) {
                            adViewListener.onUserEarnedReward();
                        }

                        rewardLogs(context, adUnitId, "bigo", "3", currentSource);
                    }

                    public void onAdOpened() {
                    }

                    public void onAdClicked() {
                        if (adViewListener != null) {
                            adViewListener.onAdClicked();
                        }

                        clickLogs(context, adUnitId, "bigo", "3", currentSource);
                    }

                    // After close the ad is destroyed and the field cleared, so show() reports
                    // B005 until another load; the local variable shadows the field, hence the
                    // qualified assignment.
                    public void onAdClosed() {
                        if (adViewListener != null) {
                            adViewListener.onAdClose();
                        }

                        loading = false;

                        RewardVideoAd bigoAd = getBigoAd();
                        if (bigoAd != null) {
                            bigoAd.destroy();
                            ADPRewarded.this.bigoAd = null;
                        }
                    }

                    // An error after loading is reported directly and the ad is discarded; no
                    // fallback to another source is attempted at this point.
                    public void onAdError(sg.bigo.ads.api.AdError loadAdError) {
                        if (openLogs){
                            AdLogger.getInstance().logError(context, adUnitId, "bigo#" + loadAdError.getMessage(), "3", "bigo");
                        }
                        loaded = false;

                        returnError("bigo", loadAdError.getCode() + "", "" + loadAdError.getMessage());

                        loading = false;

                        RewardVideoAd bigoAd = getBigoAd();
                        if (bigoAd != null) {
                            bigoAd.destroy();
                            ADPRewarded.this.bigoAd = null;
                        }
                    }

                    public void onAdImpression() {
                        AdConfigHolder.recordImpression(adUnit,context);

                        showLogs(context, adUnitId, "bigo", "3", currentSource);

                        if (adViewListener != null) {
                            adViewListener.onAdOpen();
                        }
                    }
                });
            }

            private RewardVideoAd getBigoAd() {
                return ADPRewarded.this.bigoAd;
            }
        })).build();

        requestLogs(context, adUnitId, "bigo", "3", currentSource);

        prepare.loadAd(adRequest);
    }


    /**
     * A null id is reported at once without trying another source. The adType and request log are
     * set only after the init check passes.
     */
    private void loadPangle(String adId){
        if (adId == null) {
            returnError("adpsdk", "-1", "adid is null");
            return;
        }

        if (!ADP.PANGLE_INIT_BOOLEAN){ //pangle 没有初始化成功
            // Goes straight to the next queued source without a request log for this one, or
            // reports the failure when no other source is left.
            if(sourceQueue.size() <= 0){
                returnError("pangle", "-1", "pangle not init");
            } else {
                reLoadAD();
            }
            return;
        }

        requestLogs(context, adUnitId, "pangle", "3", currentSource);

        this.loaded = false;
        this.adType = 5;

        PAGRewardedAd.loadAd(adId, new PAGRewardedRequest(), new PAGRewardedAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "pangle#" + message, "3", "pangle");
                }
                loaded = false;

                if(sourceQueue.size() <= 0){
                    returnError("bigo", code + "", message + "");
                } else {
                    loading = false;
                    reLoadAD(); //重新调用加载
                }
            }

            @Override
            public void onAdLoaded(PAGRewardedAd rewardedAd) {
                loadSuccessLogs(context, adUnitId, "pangle", "3", currentSource);

                loaded = true;
                // 将返回的rewardedAd保存起来，需要显示时进行展示
                pangleAd = rewardedAd;

                // Binds to pangleAd, which is assigned just above; reward and dismissal both clear
                // it, so show() reports B005 for a used ad.
                bindInteractionListener();

                if (adViewListener != null) {
                    adViewListener.onAdLoaded();
                }
            }

            private void bindInteractionListener() {
                pangleAd.setAdInteractionListener(new PAGRewardedAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        AdConfigHolder.recordImpression(adUnit,context);

                        showLogs(context, adUnitId, "pangle", "3", currentSource);

                        if (adViewListener != null) {
                            adViewListener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (adViewListener != null) {
                            adViewListener.onAdClicked();
                        }

                        clickLogs(context, adUnitId, "pangle", "3", currentSource);
                    }

                    @Override
                    public void onAdDismissed() {
                        if (adViewListener != null) {
                            adViewListener.onAdClose();
                        }
                        loading = false;
                        pangleAd = null;
                    }

                    @Override
                    public void onUserEarnedReward(PAGRewardItem pagRewardItem) {
                        if (adViewListener != null) {
                            adViewListener.onUserEarnedReward();
                        }

                        rewardLogs(context, adUnitId, "pangle", "3", currentSource);

                        pangleAd = null;
                    }

                    @Override
                    public void onUserEarnedRewardFail(int i, String s) {
                        if (adViewListener != null) {
                            adViewListener.onAdClose();
                        }
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * A null id or an uninitialized Unity SDK follows the same path as an unknown source in
     * sdkLoadAd: report when the queue is empty, otherwise log and try the next source.
     */
    private void loadUnity(String adId){
        if (adId == null || !ADP.UNITY_INIT_BOOLEAN) { //id 为空或 unity 没有初始化成功
            loaded = false;
            this.loading = false;
            if(sourceQueue != null && sourceQueue.size() == 0){
                returnError("unity", "-1", "source error or timed out");
            } else {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "unity# ad type error", "3", "unity");
                }

                reLoadAD(); //重新调用加载
            }
            return;
        }

        // Cleared before each request so show() cannot use a placement from an earlier load before
        // this one succeeds.
        unityPlacementId = "";
        adType = 6;
        requestLogs(context, adUnitId, "unity", "3", currentSource);

        UnityAds.load(adId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // Uses the placement id reported by the load callback, not adId, for the later
                // show.
                unityPlacementId = placementId;
                loadSuccessLogs(context, adUnitId, "unity", "3", currentSource);

                loaded = true;

                if (adViewListener != null) {
                    adViewListener.onAdLoaded();
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                if (openLogs){
                    AdLogger.getInstance().logError(context, adUnitId, "unity#" + error.name() + message, "3", "google");
                }
                loaded = false;

                if(sourceQueue.size() <= 0){
                    returnError("unity", "-1", error.name() + message);
                } else {
                    reLoadAD(); //重新调用加载
                    loading = false;
                }
            }
        });
    }

    /**
     * Removes the queue entry whose index matches currentSource (searching from the end and
     * stopping at the first match), then makes the queue head the new current source and
     * dispatches it. For example, with queue [A, B] and A failing, A is removed, B becomes current
     * and the queue is empty, so a failure of B is reported through returnError.
     */
    private void reLoadAD(){ //重新获取list
        reloading = true;
        for (int i = sourceQueue.size() - 1; i >= 0; i--){
            if (currentSource.getIndex() == sourceQueue.get(i).getIndex()){
                sourceQueue.remove(i); //剔除队列中的失败源
                break;
            }
        }

        if (sourceQueue.size() > 0){
            currentSource = sourceQueue.get(0);
            if(sourceQueue.size() > 0){
                sourceQueue.remove(0);
            }
            //重新加载广告
            sdkLoadAd();
        }
    }

    /**
     * Clears loading first so a new load can start, then logs "type#code#msg" when logs are on;
     * for example ("adpsdk", "B003", m) is logged as "adpsdk#B003#" followed by m. The listener
     * receives only the code and message.
     */
    private void returnError(String type, String code, String msg) {
        loading = false;
        String error = type + "#" + code + "#" + msg;
        if(openLogs){
            AdLogger.getInstance().logError(context, adUnitId, error, "4", type);
        }

        if (adViewListener != null) {
            adViewListener.onAdFailed(new AdError(code, msg));
        }

    }

    /**
     * Persists the next starting index for loadAdpAd to read; it is skipped when there is no
     * context.
     */
    private void saveLoadType(String type){
        if(context == null){
            return;
        }
        new IPSharedPreferencesUtil(context.getApplicationContext()).putString("rewarded_index", type);
    }
}
