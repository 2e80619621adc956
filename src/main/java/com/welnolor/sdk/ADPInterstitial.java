/*
 * Loads and shows one full-screen interstitial for a configured ad unit, picking among seven ad
 * network sources and falling through a queue of alternatives when a source fails. loadAd checks
 * the shared config in AdConfigHolder, picks a starting source with a rotation index kept in
 * shared preferences, builds the fallback queue, and sdkLoadAd hands off by source name to a
 * per-network loader that records the network in adType. Each network's callbacks log events and
 * forward them to the AdViewListener; a load failure either moves to the next queued source
 * through reLoadAD or ends in returnError. show dispatches on adType, so it must follow a
 * successful load. The loading flag, shared by all paths, refuses a new loadAd until a close, an
 * error, a fallback step or show clears it.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welnolor.sdk.dto.AdError;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

import java.util.ArrayList;

import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

/**
 * The logging helpers requestLogs, loadSuccessLogs, showLogs and clickLogs come from AdLogBase;
 * each network path calls requestLogs before it sends a network request and the others from its
 * SDK callbacks.
 */
public class ADPInterstitial extends AdLogBase {

    private final String testUnitId="ADP_TEST_UNIT_ID";
    /**
     * Ad unit id chosen by the app through setAdUnitId and matched against config units of type
     * "Interstitial"; loadAdpAd reports B001 when it is null.
     */
    private String adUnitId = "";
    /**
     * Placement id handed to the Liftoff loader; setAdUnitId seeds it, but sdkLoadAd overwrites it
     * with the selected source id before each Liftoff load.
     */
    private String liftoffAdId = "";

    //1 google 2 mintegral 3 bigo 4 pangle 5 amazon 6 unity 7 liftoff
    private int adType = 1;
    /**
     * Load result read by isLoaded only when adType is 1; the google, liftoff and unity success
     * callbacks set it true and the failure paths set it false.
     */
    private boolean loadSuccess = true;
    private boolean pending = false;
    private InterstitialAd googleAd;
    private Context context;

    private SourceVO source;
    private AdList adUnit;
    /**
     * App callback; the SDK callbacks read it through getViewListener when they fire, so a
     * listener set after loadAd still gets later events, and a null listener just skips
     * notification.
     */
    private AdViewListener viewListener;
    /**
     * Created anew on each Mintegral load; isLoaded and showMintegral ask it whether an ad is
     * ready.
     */
    private MBNewInterstitialHandler mintegralHandler;
    /**
     * Raw list of SourceVO entries still to try after the current source fails; loadAd clears it,
     * loadAdpAd fills it and reLoadAD takes from its front. The size checks in the failure paths
     * decide between falling back and reporting a final error.
     */
    private ArrayList sourceQueue = new ArrayList();
    private boolean reloading;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * True from loadAd until an error, a close, a fallback step or show resets it; while true,
     * another loadAd call is refused with an error.
     */
    private boolean loading = false;
    /**
     * Controls whether load failures go to AdLogger; read from the ad unit config on each load and
     * kept at its previous value if that read throws.
     */
    private boolean openLogs = true;
    private sg.bigo.ads.api.InterstitialAd bigoAd;
    private PAGInterstitialAd pangleAd;
    private DTBAdInterstitial amazonAd;
    /**
     * Set only when the Amazon interstitial finishes fetching, and cleared on close and at the
     * start of each Amazon load; isLoaded and showAmazon require both it and amazonAd.
     */
    private boolean amazonLoaded = false;
    /**
     * Non-empty only after a Unity load succeeds; isLoaded treats a non-empty value as ready and
     * showUnity passes it to UnityAds.show.
     */
    private String unityPlacementId = "";
    private com.vungle.ads.InterstitialAd liftoffAd;
    /**
     * Remembered by show so the Google dismiss callback can pass it to ADP.startPreload.
     */
    private Activity activity = null;

    /**
     * Events raised toward the app: onAdLoaded after a source loads, onAdOpen on impression or
     * show start, onAdClicked, onAdClose when the ad is dismissed, and onAdFailed from returnError
     * with a code and message.
     */
    public interface AdViewListener {
        void onAdClicked();

        void onAdClose();

        void onAdFailed(AdError adError);

        void onAdLoaded();

        void onAdOpen();
    }

    /**
     * The context supplies resources for the error strings, the preference store for the rotation
     * index, and the context passed to the network SDK constructors and loads.
     */
    public ADPInterstitial(Context context) {
        this.context = context;
    }

    /**
     * Package-level static accessors through which the anonymous SDK callbacks below read this
     * instance's state; each returns the field as it is when the callback runs.
     */
    static String getAdUnitId(ADPInterstitial interstitial) {
        return interstitial.adUnitId;
    }

    static Context getContext(ADPInterstitial interstitial) {
        return interstitial.context;
    }

    static AdList getAdUnit(ADPInterstitial interstitial) {
        return interstitial.adUnit;
    }

    static AdViewListener getViewListener(ADPInterstitial interstitial) {
        return interstitial.viewListener;
    }

    static SourceVO getSource(ADPInterstitial interstitial) {
        return interstitial.source;
    }

    static ArrayList getSourceQueue(ADPInterstitial interstitial) {
        return interstitial.sourceQueue;
    }

    static boolean isOpenLogs(ADPInterstitial interstitial) {
        return interstitial.openLogs;
    }

    static sg.bigo.ads.api.InterstitialAd getBigoAd(ADPInterstitial interstitial) {
        return interstitial.bigoAd;
    }

    static PAGInterstitialAd getPangleAd(ADPInterstitial interstitial) {
        return interstitial.pangleAd;
    }

    static DTBAdInterstitial getAmazonAd(ADPInterstitial interstitial) {
        return interstitial.amazonAd;
    }

    static Activity getActivity(ADPInterstitial interstitial) {
        return interstitial.activity;
    }

    /**
     * Setters the callbacks use to clear the loading flag or to swap the stored network ad
     * objects.
     */
    static void setLoading(ADPInterstitial interstitial, boolean loading) {
        interstitial.loading = loading;
    }

    static void setBigoAd(ADPInterstitial interstitial, sg.bigo.ads.api.InterstitialAd bigoAd) {
        interstitial.bigoAd = bigoAd;
    }

    static void setPangleAd(ADPInterstitial interstitial, PAGInterstitialAd pangleAd) {
        interstitial.pangleAd = pangleAd;
    }

    static void setAmazonAd(ADPInterstitial interstitial, DTBAdInterstitial amazonAd) {
        interstitial.amazonAd = amazonAd;
    }

    /**
     * Entry points that let the callbacks start a Liftoff request, run the load-failure fallback,
     * move to the next queued source or report a final error.
     */
    static void startLiftoffAd(ADPInterstitial interstitial) {
        interstitial.requestLiftoffAd();
    }

    static void reportLoadFailure(ADPInterstitial interstitial, String adType, String code, String message) {
        interstitial.handleLoadFailure(adType, code, message);
    }

    static void retryLoad(ADPInterstitial interstitial) {
        interstitial.reLoadAD();
    }

    static void reportError(ADPInterstitial interstitial, String adType, String code, String message) {
        interstitial.returnError(adType, code, message);
    }

    /**
     * Answers for the network of the most recent load: each branch asks that network's stored ad
     * object or flag whether it can be shown. An adType outside 1 to 7 gives false.
     */
    public boolean isLoaded() {
        if (adType == 1) {
            return loadSuccess;
        } else if (adType == 2) {
            // Depends on mintegralHandler, which exists only once a Mintegral load has started.
            return mintegralHandler.isReady();
        } else if (adType == 3) {
            // A Bigo ad counts as ready only while stored and not expired; its close callback
            // destroys and clears it.
            if (bigoAd == null || bigoAd.isExpired()) {
                return false;
            }
            return true;
        } else if (adType == 4) {
            // Pangle readiness is just a stored ad; the dismiss callback clears it.
            if (pangleAd == null) {
                return false;
            }
            return true;
        } else if (adType == 5) {
            if (amazonAd == null || !amazonLoaded) {
                return false;
            }
            return true;
        } else if (adType == 6) {
            // Readiness means the Unity load callback has stored a placement id; loadUnityAd
            // empties it before each request.
            if (unityPlacementId == null || unityPlacementId.length() <= 0) {
                return false;
            } else {
                return true;
            }
        } else if (adType == 7) {
            // canPlayAd is the Liftoff SDK's own readiness check; onAdEnd clears liftoffAd once
            // the ad ends.
            if (liftoffAd == null || !liftoffAd.canPlayAd()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Loads an interstitial ad.
     */
    public void loadAd() {
        // The shared config is refreshed before the loading check, so even a refused call
        // refreshes it.
        AdConfigHolder.refresh(context);
        // A call while loading is still true is refused rather than restarting the source
        // sequence.
        if (!loading) {
            clearSatus();
            loading = true;
            reloading=false;
            // Each new load starts as not loaded with an empty fallback queue, which makes
            // loadAdpAd build a fresh queue for this load.
            loadSuccess = false;
            sourceQueue.clear();
            loadAdpAd();
        } else {
            Log.i("ADP_SDK", "已经加载不能重复加载");
            // The refusal reaches the listener as onAdFailed with code "-1".
            returnError("ADP_SDK", "-1", "不要重复加载");
        }
    }

    /**
     * Validates, then selects a source. The checks run in this order: B001 (no unit id), B002 (SDK
     * not initialized, or config missing, empty or with a status other than "0"), B003 (no
     * matching unit), B004 (unit disabled), B007 (limit reached), B006 (country not allowed) and
     * B003 again (no sources). Each failure ends in returnError and nothing is loaded.
     */
    private void loadAdpAd() {
        if (adUnitId == null) {
            returnError("adpsdk", "B001", context.getString(R.string.adp_B001));
            return;
        }
        AdInfo res = AdConfigHolder.adInfo;
        if (ADP.isInitSuccess() && res != null && res.getAdUnits() != null&&res.getAdUnits().size()>0&&"0".equals(res.getStatus())) {
            adUnit = null;
            // There is no break, so when the config lists duplicates, the last unit matching both
            // type "Interstitial" and the id wins.
            for (AdList unit : res.getAdUnits()) {
                if ("Interstitial".equals(unit.getType()) && adUnitId.equals(unit.getAdUnitId())) {
                    adUnit = unit;
                }
            }

            if (adUnit == null) {
                returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
                return;
            }
            if (!adUnit.isEnable()) {//adUnit是否启用
                returnError("adpsdk", "B004", context.getString(R.string.adp_B004));
                return;
            }
            // checkLimit returns a message when the unit may not serve now and null otherwise;
            // that message becomes the B007 error text.
            String validUnit = AdConfigHolder.checkLimit(adUnit, context);
            if (validUnit != null) {
                returnError("adpsdk", "B007", validUnit);
                return;
            }
            if (context != null && adUnit.getCountrys() != null && adUnit.getCountrys().length() > 0) {
                // The country comes from the device locale; for example a locale country "us"
                // becomes "US" before the check. Concatenating with "" keeps the upper-casing from
                // failing on a null value.
                String currentCountry = context.getResources().getConfiguration().locale.getCountry();
                currentCountry = (currentCountry + "").toUpperCase();
                // This is a substring test on the configured string, so with countrys "US,GB" the
                // code "US" passes and "FR" fails with B006. A null or empty list skips the check
                // entirely.
                if (!adUnit.getCountrys().contains(currentCountry)) {
                    if (ADP.ISOPENTAG)
                        Log.i("ADP_SDK", "not font country code");
                    returnError("adpsdk", "B006", context.getString(R.string.adp_B006));
                    return;
                }
            }
            if (adUnit.getAdSource() == null || adUnit.getAdSource().isEmpty()) {
                returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
                return;
            }
            // Tags each source with its position in the unit's list; reLoadAD later matches on
            // this index to find and remove the failed source from the queue.
            for (int i = 0; i < adUnit.getAdSource().size(); i++) {
                if (adUnit.getAdSource().get(i) != null) {
                    adUnit.getAdSource().get(i).setIndex(i);
                }
            }
            try {
                openLogs = adUnit.isOpenLogs();
            } catch (Exception ignored) {
            }
            //首先得检查是从第几个开始加载
            int index = Integer.parseInt(new IPSharedPreferencesUtil(context).getString("intersititial_index", "0"));
            // The stored value says where this load starts; an index that AdSourceSelector judges
            // past the unit's sources restarts at 0.
            boolean sourceIndex = AdSourceSelector.isIndexOutOfRange(adUnit, index);
            if (sourceIndex) {
                index = 0;
            }
            // selectSource picks the source for this index; a null result means nothing usable and
            // reports B003.
            source = AdSourceSelector.selectSource(adUnit, index, context);
            if (source == null) {
                returnError("adpsdk", "B003", context.getString(R.string.adp_B003));
                return;
            } else {
                // The fallback queue is built only when it is empty. loadAd clears it, so each
                // load builds its own queue.
                if (sourceQueue.size()<=0) {
                    sourceQueue = AdSourceSelector.buildQueue(adUnit, source);
                }
            }
            // The request starts before the index is saved. The saved value is the start index
            // plus one, so a stored "2" starts at 2 and saves "3", and an out-of-range value reset
            // to 0 saves "1"; the next loadAd therefore begins one source further on.
            sdkLoadAd();
            index++;
            saveLoadType(index + "");
        } else {
            returnError("adpsdk", "B002", context.getString(R.string.adp_B002));
            return;
        }
    }

    /**
     * Saves the rotation index under "intersititial_index"; without a context nothing is saved.
     */
    private void saveLoadType(String index) {
        if (context == null) {
            return;
        }
        // Writes through the application context, while loadAdpAd reads the same key through the
        // given context.
        new IPSharedPreferencesUtil(context.getApplicationContext()).putString("intersititial_index",index);
    }


    /**
     * Dispatches on the selected source's network name to its loader, passing the source id. Most
     * loaders set adType only after passing their own checks; the google loader sets it first.
     */
    private void sdkLoadAd() {
        if ("google".equals(source.getSource())) {
            loadGoogleAd(source.getId());
        } else if ("mintegral".equals(source.getSource())) {
            loadMintegralAd(source.getId());
        }else if ("bigo".equals(source.getSource())) {
            loadBigoAd(source.getId());
        }else if ("pangle".equals(source.getSource())) {
            loadPangleAd(source.getId());
        }else if ("amazon".equals(source.getSource())) {
            loadAmazonAd(source.getId());
        }else if ("unity".equals(source.getSource())) {
            loadUnityAd(source.getId());
        }else if ("liftoff".equals(source.getSource())) {
            // Liftoff reads its id from a field rather than an argument because its request may
            // run later, from the SDK init callback.
            liftoffAdId = source.getId();
            loadLiftOffAd();
        } else {
            // An unknown network name is logged as a type error, then either ends the load with
            // code "-1" when the queue is empty or moves on to the next queued source.
            if (openLogs)
                AdLogger.getInstance().logFailure(context, adUnitId, "adpsdk# ad type error", "2", "adpsdk");
            loadSuccess = false;
            loading = false;
            if (sourceQueue != null && sourceQueue.size() == 0) {
                returnError("adpsdk", "-1", "type error ad timed out");
            } else {
                reLoadAD();
            }
        }
    }

    /**
     * Removes the failed source from the queue by matching SourceVO index, then makes the new head
     * the current source and loads it. For example, with a queue holding indexes [1, 2, 3] and
     * current source 2, entry 2 is removed, source becomes 1 and the queue is left as [3]. When no
     * entries remain, no load starts here.
     */
    private void reLoadAD(){
            reloading=true;
            //reload的时候拿到队列，删除当前源的数据
            for (int i=sourceQueue.size()-1;i>=0;i--){
                SourceVO sourceVO=(SourceVO)sourceQueue.get(i);
                if (source.getIndex()==sourceVO.getIndex()){
                    sourceQueue.remove(i);
                    break;
                }
            }

            if (sourceQueue.size()>0){
                source=(SourceVO)sourceQueue.get(0);
                sourceQueue.remove(0);
                sdkLoadAd();
            }

    }

    //加载amazon广告
    private void loadAmazonAd(String id) {
        // Amazon needs a slot id and a non-empty Amazon entry in the shared config; without them
        // handleLoadFailure logs the failure and falls back.
        if (id==null|| AdConfigHolder.adInfo==null|| AdConfigHolder.adInfo.getAmazon()==null||AdConfigHolder.adInfo.getAmazon().length()==0){
            handleLoadFailure("amazon", "-1", "adid is null");
            return;
        }
        // adType is set before the request, so show and isLoaded route to the Amazon ad from here
        // on.
        adType = 5;
        requestLogs(context, adUnitId, "amazon", "2", source);
        // Reset so that isLoaded stays false until the new interstitial finishes fetching.
        amazonLoaded=false;
        // 1. 创建亚马逊广告网络信息
        DTBAdNetworkInfo dtbAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.ADMOB);
        // 2. 创建广告请求
        DTBAdRequest dtbAdRequest = new DTBAdRequest(dtbAdNetworkInfo);
        // 3. 添加广告位
        DTBAdSize interstitialAdSize = new DTBAdSize.DTBInterstitialAdSize(id);
        dtbAdRequest.setSizes(interstitialAdSize);
        // Amazon loads in two stages: this bid request, then, on success, a DTBAdInterstitial
        // fetched from the response's rendering bundle. Only the second stage's onAdLoaded marks
        // the ad ready.
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                // A failed bid request goes through the shared fallback, with the SDK's code and
                // message turned into strings.
                reportLoadFailure(ADPInterstitial.this, "amazon", adError.getCode()+"", adError.getMessage()+"");
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                loadInterstitial(dtbAdResponse);
            }

            private void loadInterstitial(DTBAdResponse dtbAdResponse) {
                // The new interstitial replaces amazonAd at once, before the fetch completes,
                // which is why readiness also needs amazonLoaded.
                amazonAd=new DTBAdInterstitial(getContext(ADPInterstitial.this), new DTBAdInterstitialListener(){
                    @Override
                    public void onAdLoaded(View view) {
                        amazonLoaded=true;
                        loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "amazon", "2", getSource(ADPInterstitial.this));
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailed(View view) {
                        // A fetch or display failure is reported directly, without trying the next
                        // source.
                        reportError(ADPInterstitial.this, "amazon","-1", "amazon interstitial is onAdFailed ");
                    }

                    @Override
                    public void onAdOpen(View view) {

                    }

                    @Override
                    public void onAdClosed(View view) {
                        // Clearing amazonLoaded and then amazonAd on close means a new loadAd is
                        // needed before the next show.
                        amazonLoaded=false;
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClose();
                        }
                        setLoading(ADPInterstitial.this,false);
                        if (getAmazonAd(ADPInterstitial.this)!=null){
                            setAmazonAd(ADPInterstitial.this,null);
                        }
                    }

                    @Override
                    public void onAdClicked(View view) {
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClicked();
                        }
                        clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "amazon", "2", getSource(ADPInterstitial.this));
                    }

                    @Override
                    public void onImpressionFired(View view) {
                        // The impression is logged and recorded against the ad unit in
                        // AdConfigHolder before onAdOpen is raised.
                        showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "amazon", "2", getSource(ADPInterstitial.this));
                        AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdLeftApplication(View view) {
                    }
                });
                // fetchAd starts the real fetch; the listener was attached in the constructor, so
                // its callbacks report this fetch.
                Bundle renderingBundle = dtbAdResponse.getRenderingBundle();
                amazonAd.fetchAd(renderingBundle);
            }
        });
    }

    //加载> pangle广告
    private void loadPangleAd(String id) {
        // A null id ends the whole load with an error and does not try the next source.
        if (id==null){
            returnError("adpsdk", "-1", "adid is null");
            return;
        }
        // When the SDK is not initialized, the source is skipped with no failure logged, or the
        // failure is reported when no other source is left.
        if (!ADP.PANGLE_INIT_BOOLEAN){
            if (sourceQueue.size() <= 0) {
                returnError("pangle", "-1", "pangle not init");
            } else {
                reLoadAD();
            }
            return;
        }
        // adType 4 is set only after the init check, so a skipped Pangle source leaves adType at
        // its previous value.
        adType = 4;
        requestLogs(context, adUnitId, "pangle", "2", source);
        // The previous ad is dropped so isLoaded reports false until the new one arrives.
        pangleAd=null;
        PAGInterstitialAd.loadAd(id , new PAGInterstitialRequest(), new PAGInterstitialAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                if (isOpenLogs(ADPInterstitial.this))
                    AdLogger.getInstance().logFailure(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "pangle#"+message, "2", "pangle");
                loadSuccess = false;
                // With no queued source left the failure is final; otherwise the next source is
                // loaded.
                if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                    reportError(ADPInterstitial.this, "pangle", "-1", message+"");
                } else {
                    retryLoad(ADPInterstitial.this);
                    // retryLoad runs first and may start the next network's request at once;
                    // loading is cleared only after that call returns.
                    setLoading(ADPInterstitial.this,false);
                }
            }

            @Override
            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "pangle", "2", getSource(ADPInterstitial.this));
                // The ad is stored and its display listener bound before onAdLoaded fires, so the
                // app can show it from inside that callback.
                setPangleAd(ADPInterstitial.this,pagInterstitialAd);
                bindInteraction(pagInterstitialAd);
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdLoaded();
                }
            }

            // Display events come from a listener on the loaded ad itself, separate from the load
            // listener.
            private void bindInteraction(PAGInterstitialAd pangleAd) {
                pangleAd.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "pangle", "2", getSource(ADPInterstitial.this));
                        AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        // Clearing the stored ad after dismissal makes isLoaded false and
                        // showPangle report B005 until the next load.
                        if (getPangleAd(ADPInterstitial.this)!=null) {
                            setPangleAd(ADPInterstitial.this, null);
                        }
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClose();
                        }
                        setLoading(ADPInterstitial.this,false);
                    }

                    @Override
                    public void onAdClicked() {
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClicked();
                        }
                        clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "pangle", "2", getSource(ADPInterstitial.this));
                    }
                });
            }
        });
    }

    //加载bigo ad
    private void loadBigoAd(String id) {
        if (id==null){
            returnError("adpsdk", "-1", "adid is null");
            return;
        }
        // This skips to the next source without logging.
        if (!ADP.BIGO_INIT_BOOLEAN){
            reLoadAD();
            return;
        }
        adType = 3;
        requestLogs(context, adUnitId, "bigo", "2", source);
        //创建广告请求
        InterstitialAdRequest interstitialAdRequest = new InterstitialAdRequest.Builder()
                .withSlotId(id) // 必传。Bigo广告平台上申请的插屏广告位id。
                .build();
        // The loader is built with one listener that receives the load result and, through
        // bindInteraction, attaches the display events to the loaded ad.
        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader.Builder()
                .withAdLoadListener(new AdLoadListener() {
                    @Override
                    public void onError(sg.bigo.ads.api.AdError adError) {
                        if (isOpenLogs(ADPInterstitial.this))
                            AdLogger.getInstance().logFailure(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "bigo#"+adError.getMessage(), "2", "bigo");
                        loadSuccess = false;
                        if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                            reportError(ADPInterstitial.this, "bigo", "-1", adError.getMessage()+"");
                        } else {
                            retryLoad(ADPInterstitial.this);
                            setLoading(ADPInterstitial.this,false);
                        }
                    }

                    @Override
                    public void onAdLoaded(sg.bigo.ads.api.Ad ad) {
                        // The load listener receives a general Ad, cast here to the interstitial
                        // type this loader produces.
                        handleLoaded((sg.bigo.ads.api.InterstitialAd) ad);
                    }

                    public void handleLoaded(sg.bigo.ads.api.InterstitialAd interstitialAd) {
                        loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "bigo", "2", getSource(ADPInterstitial.this));
                        setBigoAd(ADPInterstitial.this,interstitialAd);
                        bindInteraction(interstitialAd);
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdLoaded();
                        }
                    }

                    private void bindInteraction(sg.bigo.ads.api.InterstitialAd interstitialAd) {
                        interstitialAd.setAdInteractionListener(new AdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                                if (adViewListener!=null){
                                    adViewListener.onAdClicked();
                                }
                                clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "bigo", "2", getSource(ADPInterstitial.this));
                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdClosed() {
                                // Closing destroys the Bigo ad and clears it, so the same ad
                                // cannot be shown twice.
                                sg.bigo.ads.api.Ad ad=getBigoAd(ADPInterstitial.this);
                                if (ad!=null){
                                    ad.destroy();
                                    setBigoAd(ADPInterstitial.this,null);
                                }
                                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                                if (adViewListener!=null){
                                    adViewListener.onAdClose();
                                }
                                setLoading(ADPInterstitial.this,false);
                            }

                            @Override
                            public void onAdError(sg.bigo.ads.api.AdError adError) {
                                // Display errors go straight to the app without touching the
                                // queue.
                                reportError(ADPInterstitial.this, "bigo", "-1", adError.getMessage()+"");
                            }

                            @Override
                            public void onAdImpression() {
                                showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "bigo", "2", getSource(ADPInterstitial.this));
                                AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                                if (adViewListener!=null){
                                    adViewListener.onAdOpen();
                                }
                            }
                        });
                    }
                })
                .build();
        interstitialAdLoader.loadAd(interstitialAdRequest);
    }


    //加载mintegral
    private void loadMintegralAd(String id) {
        if (id==null){
            returnError("adpsdk", "-1", "adid is null");
            return;
        }
        // The id must hold an app id and a unit id joined by "#"; without "#" the load ends with
        // an error.
        if (!(id + "").contains("#")) {
            returnError("adpsdk", "-1", "mintegral id is exception");
            return;
        }
        //加载mintegral广告
        String mintegralAppId = id.split("#")[0];
        String mintegralAppUnitId = id.split("#")[1];
        adType = 2;
        requestLogs(context, adUnitId, "mintegral", "2", source);
        // A new handler per load replaces the earlier one, so readiness always refers to the
        // latest request.
        mintegralHandler = new  MBNewInterstitialHandler(context, mintegralAppId, mintegralAppUnitId);
        mintegralHandler.playVideoMute(1);
        mintegralHandler.setInterstitialVideoListener(new NewInterstitialListener() {
            // Mintegral readiness comes from the handler's isReady, so loadSuccess is not set
            // here.
            public void onResourceLoadSuccess(MBridgeIds ids) {
                loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "mintegral", "2", getSource(ADPInterstitial.this));
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdLoaded();
                }
            }

            public void onResourceLoadFail(MBridgeIds ids, String message) {
                if (isOpenLogs(ADPInterstitial.this))
                    AdLogger.getInstance().logFailure(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "mintegral#"+message, "2", "mintegral");
                loadSuccess = false;
                if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                    reportError(ADPInterstitial.this, "mintegral", "-1", message+"");
                } else {
                    retryLoad(ADPInterstitial.this);
                    setLoading(ADPInterstitial.this,false);
                }

            }

            // A show failure is reported directly and does not fall back to another source.
            public void onShowFail(MBridgeIds ids, String message) {
                reportError(ADPInterstitial.this, "mintegral", "-1", message+"");
            }

            public void onVideoComplete(MBridgeIds ids) {
            }

            public void onLoadCampaignSuccess(MBridgeIds ids) {
            }

            public void onAdShow(MBridgeIds ids) {
                showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "mintegral", "2", getSource(ADPInterstitial.this));
                AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdOpen();
                }
            }

            // Unlike the other networks, the handler is kept after close; isLoaded then depends on
            // its isReady.
            public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
               AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
               if (adViewListener!=null){
                   adViewListener.onAdClose();
               }
                setLoading(ADPInterstitial.this,false);
            }

            public void onEndcardShow(MBridgeIds ids) {
            }

            public void onAdClicked(MBridgeIds ids) {
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdClicked();
                }
                clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "mintegral", "2", getSource(ADPInterstitial.this));
            }

            public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            }
        });
        mintegralHandler.load();
    }

    //加载liftOf ad
    private void loadLiftOffAd() {
        // A null id falls back through handleLoadFailure.
        if (liftoffAdId == null) {
            handleLoadFailure("liftoff", "-1", "adid is null");
            return;
        }

        // The Liftoff SDK is initialized on first use; the request runs either now or from the
        // init callback, which is why the id lives in liftoffAdId.
        if (VungleInitializer.isInitialized()){
            requestLiftoffAd();
        }else {
            VungleInitializer.init(context, new VungleInitializer.InitCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    if (isSuccess) {
                        // SDK 初始化成功，开始加载广告
                        startLiftoffAd(ADPInterstitial.this);
                    } else {
                        // SDK 初始化失败
                        loadSuccess = false;
                        // An init failure takes the same path as a load failure: a final error
                        // when the queue is empty, otherwise the next source.
                        if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                            reportError(ADPInterstitial.this, "liftoff", "-1", "Liftoff init failed");
                        } else {
                            retryLoad(ADPInterstitial.this);
                            setLoading(ADPInterstitial.this,false);
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds a fresh Liftoff interstitial for liftoffAdId, binds its listener and loads it; any
     * exception thrown while building or starting the load goes to handleLoadFailure.
     */
    private void requestLiftoffAd() {
        try {
            adType = 7;
            requestLogs(context, adUnitId, "liftoff", "2", source);
            if (liftoffAd != null) {
                liftoffAd = null;
            }
            AdConfig adConfig = new AdConfig();
            liftoffAd = new com.vungle.ads.InterstitialAd(context, liftoffAdId, adConfig);
            liftoffAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdStart(BaseAd baseAd) {

                }

                @Override
                public void onAdImpression(BaseAd baseAd) {
                    showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "liftoff", "2", getSource(ADPInterstitial.this));
                    AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                    AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                    if (adViewListener!=null){
                        adViewListener.onAdOpen();
                    }
                }

                @Override
                public void onAdClicked(BaseAd baseAd) {
                    AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                    if (adViewListener!=null){
                        adViewListener.onAdClicked();
                    }
                    clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "liftoff", "2", getSource(ADPInterstitial.this));
                }

                @Override
                public void onAdLeftApplication(BaseAd baseAd) {

                }


                @Override
                public void onAdFailedToLoad(BaseAd baseAd, VungleError adError) {
                    if (isOpenLogs(ADPInterstitial.this))
                        AdLogger.getInstance().logFailure(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "liftoff#"+adError.getCode()+">"+adError.getMessage(), "2", "liftoff");
                    loadSuccess = false;
                    if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                        reportError(ADPInterstitial.this, "liftoff", adError.getCode() + "", adError.getMessage());
                    } else {
                        retryLoad(ADPInterstitial.this);
                        setLoading(ADPInterstitial.this,false);
                    }
                }

                @Override
                public void onAdFailedToPlay(BaseAd baseAd, VungleError adError) {
                    reportError(ADPInterstitial.this, "liftoff", adError.getCode() + "", adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(BaseAd baseAd) {
                    loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "liftoff", "2", getSource(ADPInterstitial.this));
                    // loadSuccess is set here too, although isLoaded checks canPlayAd for this
                    // network.
                    loadSuccess = true;
                    AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                    if (adViewListener!=null){
                        adViewListener.onAdLoaded();
                    }

                }

                @Override
                public void onAdEnd(BaseAd baseAd) {
                    AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                    if (adViewListener!=null){
                        adViewListener.onAdClose();
                    }
                    setLoading(ADPInterstitial.this,false);
                    // Clearing liftoffAd after the ad ends makes isLoaded false and showLiftoff
                    // report B005 until the next load.
                    liftoffAd=null;
                }
            });
            liftoffAd.load();
        } catch (Exception e) {
            handleLoadFailure("liftoff", "-1", e.getMessage());
        }
    }

    /**
     * Google first tries an ad cached by ADP for this id; only when none is available does it log
     * a request and send one.
     */
    private void loadGoogleAd(String id) {
        adType = 1;
        //查看缓存
        if (ADP.isAdInterstitialAdAvailable(context, id)) {
            InterstitialAd googleAd = InterstitialAd.pollAd(context, id);
            if (googleAd != null) {
                this.googleAd = googleAd;
                // A cached ad is reported loaded at once and gets the same full-screen callbacks
                // as a freshly loaded one.
                loadSuccess = true;
                if (viewListener != null) {
                    viewListener.onAdLoaded();
                }
                setAdManagerInterstitialAdLoadCallback(this.googleAd);
                return;
            }
        }
        requestLogs(context, adUnitId, "google", "2", source);
        // A plain Ad Manager request with no options set.
        AdManagerAdRequest annAdRequest = new AdManagerAdRequest.Builder().build();
        InterstitialAd.load(context,
                id, annAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "google", "2", getSource(ADPInterstitial.this));
                        googleAd = interstitialAd;
                        loadSuccess = true;
                        // The full-screen callback is attached before onAdLoaded, so events are
                        // caught even if the app shows the ad inside that callback.
                        setAdManagerInterstitialAdLoadCallback(googleAd);
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdLoaded();
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (isOpenLogs(ADPInterstitial.this))
                            AdLogger.getInstance().logFailure(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "google#"+loadAdError.getMessage(), "2", "google");
                        loadSuccess = false;
                        if (getSourceQueue(ADPInterstitial.this).size() <= 0) {
                            reportError(ADPInterstitial.this, "google", loadAdError.getCode() + "", loadAdError.getMessage() + "");
                        } else {
                            retryLoad(ADPInterstitial.this);
                            setLoading(ADPInterstitial.this,false);
                        }
                    }
                });
    }

    private void setAdManagerInterstitialAdLoadCallback(InterstitialAd googleAd) {
        googleAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        // A failed show clears the ad and reports an error with no fallback, so
                        // the app must call loadAd again.
                        loadSuccess = false;
                        reportError(ADPInterstitial.this, "google", adError.getCode() + "", adError.getMessage());
                        ADPInterstitial.this.googleAd = null;
                        setLoading(ADPInterstitial.this,false);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClose();
                        }
                        // After dismissal the ad is dropped, so showGoogle reports B005 until the
                        // next load; then a preload is requested.
                        ADPInterstitial.this.googleAd = null;
                        setLoading(ADPInterstitial.this,false);
                        // getActivity returns the activity passed to the latest show call.
                        ADP.startPreload(getActivity(ADPInterstitial.this),3);
                    }

                    @Override
                    public void onAdImpression() {
                        AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                        showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "google", "2", getSource(ADPInterstitial.this));
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "google", "2", getSource(ADPInterstitial.this));
                        AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                        if (adViewListener!=null){
                            adViewListener.onAdClicked();
                        }
                    }
                });
    }

    private void loadUnityAd(String id) {
        // A missing id or an uninitialized Unity SDK goes through handleLoadFailure, which tries
        // the next source when one is queued.
        if (id==null||!ADP.UNITY_INIT_BOOLEAN){
            handleLoadFailure("unity", "-1", "Unity init error");
            return;
        }
        // Cleared first so isLoaded stays false while the request is in flight.
        unityPlacementId = "";
        adType = 6;
        requestLogs(context, adUnitId, "unity", "2", source);
        UnityAds.load(id, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // The placement id returned by the SDK is the value later passed to UnityAds.show.
                unityPlacementId = placementId;
                loadSuccessLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "unity", "2", getSource(ADPInterstitial.this));
                loadSuccess = true;
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdLoaded();
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                // Unity's load error value is dropped; the code passed on is always "-1".
                reportLoadFailure(ADPInterstitial.this, "unity", "-1", message + "");
            }
        });
    }

    /**
     * Also seeds liftoffAdId, though a Liftoff source replaces it with its own id before loading.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        liftoffAdId = adUnitId;
    }

    public void setAdViewListener(AdViewListener adViewListener) {
        viewListener = adViewListener;
    }

    /**
     * Destroys the loaded Bigo and Facebook interstitial ads.
     */
    public void destroy() {
        // Only the Bigo and Facebook objects are destroyed; the other network objects are not
        // touched here.
        if (bigoAd!=null){
            bigoAd.destroy();
        }
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
    }


    /**
     * Shows the interstitial ad on the given activity. The {@link AdViewListener} will be notified
     * about failure to show an ad or when the ad is dismissed.
     */
    public void show(Activity activity) {
        // Clearing loading first lets the app start a new loadAd while this ad is on screen.
        loading = false;
        this.activity = activity;
        // Dispatches on the network of the last load; an adType outside 1 to 7 does nothing.
        if (1 == adType) {
            showGoogle(activity);
        } else if (2 == adType) {
            showMintegral(activity);
        }else if (3 == adType) {
            showBigo(activity);
        }else if (4 == adType) {
            showPangle(activity);
        }else if (5 == adType) {
            showAmazon();
        }else if (6 == adType) {
            showUnity(activity);
        }else if (7 == adType) {
            showLiftoff(activity);
        }
    }


    private void showLiftoff(Activity activity) {
        // Each show method checks its network's readiness and, when nothing can be shown, reports
        // B005 with the localized message through returnError.
        if (liftoffAd != null && liftoffAd.canPlayAd()) {
            liftoffAd.play(activity);
        } else {
            returnError("adpsdk","B005", context.getString(R.string.adp_B005));
        }
    }

    private void showUnity(Activity activity) {
        // Unity is shown with no local readiness check; a failure comes back through
        // onUnityAdsShowFailure.
        UnityAds.show(activity, unityPlacementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                // The name of the show error enum becomes the error code string.
                reportError(ADPInterstitial.this, "unity", error.name(), message);
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                showLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "unity", "2", getSource(ADPInterstitial.this));
                AdConfigHolder.recordImpression(getAdUnit(ADPInterstitial.this), getContext(ADPInterstitial.this));
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdOpen();
                }
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                AdViewListener adViewListener=getViewListener(ADPInterstitial.this);
                if (adViewListener!=null){
                    adViewListener.onAdClicked();
                }
                clickLogs(getContext(ADPInterstitial.this), getAdUnitId(ADPInterstitial.this), "unity", "2", getSource(ADPInterstitial.this));
            }

            @Override
            public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                ;
            }
        });
    }

    private void showPangle(Activity activity) {
        if (pangleAd!=null){
            pangleAd.show(activity);
        }else {
            returnError("adpsdk","B005", context.getString(R.string.adp_B005));
        }
    }

    private void showAmazon() {
        if (amazonAd==null||!amazonLoaded){
            returnError("adpsdk","B005", context.getString(R.string.adp_B005));
        }else {
            amazonAd.show();
        }
    }

    private void showBigo(Activity activity) {
       if (bigoAd==null|| bigoAd.isExpired()){
           returnError("adpsdk","B005", context.getString(R.string.adp_B005));
       }else{
           bigoAd.show();
       }
    }

    private void showMintegral(Activity activity) {
        if (mintegralHandler == null || !mintegralHandler.isReady()) {
            returnError("adpsdk","B005", context.getString(R.string.adp_B005));
        } else {
            mintegralHandler.show();
        }
    }

    private void showGoogle(Activity activity) {
        if (googleAd != null) {
            googleAd.show(activity);
        } else {
            returnError("adpsdk","B005", context.getString(R.string.adp_B005));
        }
    }

    /**
     * Shared fallback for load failures: logs "type#message" when logging is on, then either ends
     * with returnError when the queue is empty or loads the next queued source and clears loading.
     * For example, a Unity init failure with two sources still queued starts the next one instead
     * of notifying the app.
     */
    private void handleLoadFailure(String adType, String code, String message) {
        if (openLogs)
            AdLogger.getInstance().logFailure(context, adUnitId, adType+"#"+message, "2", adType);
        loadSuccess = false;
        if (sourceQueue.size() <= 0) {
            returnError(adType, code, message);
        } else {
            reLoadAD();
            loading = false;
        }
    }

    /**
     * Final failure path: clears loading, logs "type#code#message" (for example "adpsdk#B003#"
     * followed by the text) when logging is on, and passes the code and message to onAdFailed.
     */
    private void returnError(String adType, String code, String message) {
        loading = false;
        String content=adType+"#"+code+"#"+message;
        if (openLogs)
            AdLogger.getInstance().logFailure(context, adUnitId, content, "2", adType);
        if (viewListener!=null){
            viewListener.onAdFailed(new AdError(code, message));
        }
    }
}
