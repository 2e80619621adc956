/*
 * Shows one banner ad for a configured ad unit, picking among several ad networks listed in a
 * cached server config and falling through to other listed sources when one fails. loadAd resets
 * the per-load state and either calls requestAd at once or polls every 300 ms for SDK init.
 * requestAd validates the config, picks a starting source from an index kept in shared
 * preferences, builds the fallback queue and hands off to loadCurrentSource, which dispatches on
 * the source string to one per-network loader. Each loader reports to AdLogger and the caller's
 * AdViewListener; its failures go through tryNextSource until the queue is empty, then
 * notifyFailure ends the load. The shared loaded flag makes failure callbacks that arrive after a
 * success do nothing but log.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welnolor.sdk.dto.AdError;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.welnolor.sdk.util.DisplayUtil;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.ArrayList;

import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.BannerAd;
import sg.bigo.ads.api.BannerAdLoader;
import sg.bigo.ads.api.BannerAdRequest;

/**
 * Every constructor inflates adp_ad_banner_view into this view; each network's banner view is then
 * placed inside its bannerContainer child.
 */
public class ADPBannerView extends FrameLayout {
    /**
     * Set once by initView; used for strings, preferences and building ad views, and the unity
     * source only loads when it is an Activity.
     */
    private Context context;
    /**
     * inflate with attachToRoot true returns the root it attached to, so this holds this view
     * itself.
     */
    private View rootView;
    /**
     * Cast to LinearLayout in initView, which is why the bigo and pangle loaders give it
     * LinearLayout.LayoutParams.
     */
    private ViewGroup bannerContainer;
    /**
     * The only ad view that pause and resume forward to.
     */
    private AdView googleAdView;
    /**
     * Must be set before loadAd; requestAd fails with B001 while it is null and matches it against
     * Banner entries otherwise.
     */
    private String adUnitId = null;
    private AdViewListener adViewListener;
    /**
     * The Banner entry matched by requestAd; later read for impression counting and for the google
     * collapsible setting.
     */
    private AdList adList;
    /**
     * The source now loading; its id is logged by every report method and its index is how
     * tryNextSource finds it in the queue.
     */
    private SourceVO currentSource;
    private int index = 0;
    /**
     * Set true by a load-success callback; failure paths return early once it is set, so a late
     * error cannot switch sources away from a shown banner.
     */
    private boolean loaded;
    //下发的sdk广告源是否支持，不支持就依次轮询，这里保存当次下发，本次SDK可以支持的源
    private ArrayList fallbackSources = new ArrayList<>();
    private boolean loadInProgress = false;
    private MBBannerView mintegralBannerView;
    private BannerView unityBannerView;
    private BannerAd bigoBannerAd;
    private DTBAdView amazonAdView;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * view; only initRetryRunnable is posted on it.
     */
    private Handler handler = new Handler();
    private boolean reportFailures = false;
    /**
     * Number of init polls that found the SDK not ready; reset to 0 by loadAd.
     */
    private int retryCount = 0;
    //是否发送日志,默认开启
    private boolean openLogs = true;
    private boolean switchingSource;

    /**
     * Width in pixels from setWidth; zero or less makes the mintegral, pangle and bigo banners
     * match the parent width, and getAdSize falls back to the screen width.
     */
    private int width;

    @Override
    public void removeAllViews() {
        destroy();
        if (rootView == this) {
            // the inflated layout is attached to this view, so clear it without re-entering this override
            super.removeAllViews();
        } else if (rootView != null && rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).removeAllViews();
        }
    }

    /**
     * Stops pending init polling, empties the container and releases network objects; it does not
     * touch loaded, and a later loadAd resets that.
     */
    public void destroy() {
        handler.removeCallbacks(initRetryRunnable);
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        releaseAds();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Forwards only to the google view; other sources have no pause call here.
     */
    public void pause() {
        if (googleAdView != null) {
            googleAdView.pause();
        }
    }

    public void resume() {
        if (googleAdView != null) {
            googleAdView.resume();
        }
    }

    public void setAdViewListener(AdViewListener adViewListener) {
        this.adViewListener = adViewListener;
    }

    /**
     * Resets every per-load field so a reload starts from a clean state. Before SDK init succeeds
     * it posts the poller after removing any queued copy, so repeated loadAd calls leave exactly
     * one pending poll.
     */
    public void loadAd() {
        resetReportFlags();
        retryCount = 0;
        loaded = false;
        switchingSource = false;
        index = 0;
        fallbackSources.clear();
        if (!ADP.isInitSuccess()) {
            handler.removeCallbacks(initRetryRunnable);
            handler.postDelayed(initRetryRunnable, 300);
        } else {
            requestAd();
        }
    }

    /**
     * Polls SDK init every 300 ms. Trace: the first run is 300 ms after loadAd; if init never
     * succeeds, the tenth run raises retryCount to 10 and fails with B002, about 3 s after loadAd.
     */
    private Runnable initRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (ADP.isInitSuccess()) {
                requestAd();
                // Drops any copy still queued, so requestAd is not run twice for one load.
                handler.removeCallbacks(initRetryRunnable);
            } else {
                retryCount++;
                if (retryCount >= 10 && !ADP.isInitSuccess()) {
                    handler.removeCallbacks(initRetryRunnable);
                    notifyFailure("adpsdk", "B002", context.getString(R.string.adp_B002));
                } else {
                    handler.postDelayed(this, 300);
                }
            }
        }
    };

    /**
     * Refreshes the cached config on construction, so requestAd later reads whatever
     * AdConfigHolder.adInfo holds at load time.
     */
    private void initView(Context context, AttributeSet attrs) {
        this.context = context;
        AdConfigHolder.refresh(this.context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.adp_ad_banner_view, this, true);
        bannerContainer = (LinearLayout) rootView.findViewById(R.id.bannerContainer);
    }

    /**
     * Destroys or releases the google, mintegral, bigo and unity objects from an earlier attempt;
     * loadCurrentSource calls it first so a fallback source starts without the previous source's
     * objects.
     */
    private void releaseAds() {
        if (googleAdView != null) {
            googleAdView.destroy();
            googleAdView = null;
        }
        if (mintegralBannerView != null) {
            mintegralBannerView.release();
            mintegralBannerView = null;
        }
        if (bigoBannerAd != null) {
            bigoBannerAd.destroy();
        }
        if (unityBannerView != null) {
            unityBannerView.destroy();
            unityBannerView = null;
        }
    }

    /**
     * Runs each check in order and stops at the first failure: B001 no unit id, B002 init or
     * config missing or status not "0", B003 no matching Banner entry, B004 disabled, B007 limit
     * message, B006 country, B003 no sources. Only then is a source picked and loaded.
     */
    private void requestAd() {
        loadInProgress = false;
        if (adUnitId == null) {
            notifyFailure("adpsdk", "B001", context.getString(R.string.adp_B001));
            return;
        }
        AdInfo cachedInfo = AdConfigHolder.adInfo;
        // A config whose status is anything other than "0" is treated like a missing config.
        if (!ADP.isInitSuccess() || cachedInfo == null || cachedInfo.getAdUnits() == null || cachedInfo.getAdUnits().size() <= 0 || !"0".equals(cachedInfo.getStatus())) {
            notifyFailure("adpsdk", "B002", context.getString(R.string.adp_B002));
            return;
        }
        adList = null;
        // The loop does not break, so when two Banner entries share the unit id, the last one
        // wins.
        for (AdList item : cachedInfo.getAdUnits()) {
            if ("Banner".equals(item.getType()) && adUnitId.equals(item.getAdUnitId())) {
                adList = item;
            }
        }
        if (adList == null) {
            notifyFailure("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }
        if (!adList.isEnable()) {
            notifyFailure("adpsdk", "B004", context.getString(R.string.adp_B004));
            return;
        }
        // checkLimit returns null when the entry may load here and a failure message otherwise;
        // that message is passed through as the B007 text.
        String appVersionCheckFailure = AdConfigHolder.checkLimit(adList, context);
        if (appVersionCheckFailure != null) {
            notifyFailure("adpsdk", "B007", appVersionCheckFailure);
            return;
        }

        // The check is a substring test on the countrys string: with "US,GB" a device locale
        // country of "GB" passes and "FR" fails with B006.
        if (context != null && adList.getCountrys() != null && adList.getCountrys().length() > 0) {
            String userCountryCode = context.getResources().getConfiguration().locale.getCountry();
            userCountryCode = (userCountryCode + "").toUpperCase();
            if (!adList.getCountrys().contains(userCountryCode)) {
                if (ADP.ISOPENTAG) {
                    Log.i("ADP_SDK", "not font country code");
                }
                notifyFailure("adpsdk", "B006", context.getString(R.string.adp_B006));
                return;
            }
        }

        if (adList.getAdSource() == null || adList.getAdSource().isEmpty()) {
            notifyFailure("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }
        // Stamps each source with its list position; tryNextSource matches sources by this index,
        // so it must be set before the queue is built.
        for (int i = 0; i < adList.getAdSource().size(); i++) {
            if (adList.getAdSource().get(i) != null) {
                adList.getAdSource().get(i).setIndex(i);
            }
        }
        // Any exception from isOpenLogs is ignored, leaving openLogs at its earlier value.
        try {
            openLogs = adList.isOpenLogs();
        } catch (Exception e) {
        }
        IPSharedPreferencesUtil spUtil = new IPSharedPreferencesUtil(context.getApplicationContext());
        // Round-robin start: the stored value is written only by saveSourceIndex, as a decimal
        // string, and defaults to "0".
        int requestIndex = Integer.parseInt(spUtil.getString("bannerad_index", "0"));
        // If AdSourceSelector reports the stored index out of range, the rotation wraps back to
        // the first source.
        int sourceIndex = AdSourceSelector.isIndexOutOfRange(adList, requestIndex) ? 0 : requestIndex;
        currentSource = AdSourceSelector.selectSource(adList, sourceIndex, context);
        // No source could be chosen for this index, reported as B003 like an empty source list.
        if (currentSource == null) {
            notifyFailure("adpsdk", "B003", context.getString(R.string.adp_B003));
            return;
        }
        // The fallback list is built only when empty. loadAd clears it, so each load builds its
        // own list.
        if (fallbackSources.size() <= 0) {
            fallbackSources = AdSourceSelector.buildQueue(adList, currentSource);
        }
        // Dispatch happens before the index is saved; with a start index of 2 the value "3" is
        // stored, so the next loadAd begins one source further on whether or not this load
        // succeeds.
        loadCurrentSource();
        saveSourceIndex((sourceIndex + 1) + "");
    }

    /**
     * Expects an id of the form appId#unitId, e.g. "123#456" gives appid "123" and adunitid "456".
     * The view is 50 dp tall and either the set width or the parent width, and the listener is
     * attached before load is called.
     */
    private void loadMintegralBanner(String adid) {
        if (adid == null) {
            notifyFailure("adpsdk", "-1", "adid is null");
            return;
        }
        String splitstring = adid + "";
        if (!splitstring.contains("#")) {
            notifyFailure("adpsdk", "-1", "mintegral id is exception");
            return;
        }
        // A view left from an earlier attempt is released before being replaced.
        if (mintegralBannerView != null) {
            mintegralBannerView.release();
        }
        reportRequest(context, adUnitId, "mintegral", "4");
        String appid = adid.split("#")[0];
        String adunitid = adid.split("#")[1];
        mintegralBannerView = new MBBannerView(context);
        mintegralBannerView.init(new BannerSize(4, 0, 0), appid, adunitid);
        if (width <= 0) {
            mintegralBannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 50)));
        } else {
            mintegralBannerView.setLayoutParams(new FrameLayout.LayoutParams(width, DisplayUtil.dp2px(context, 50)));
        }
        mintegralBannerView.setAllowShowCloseBtn(true);
        bannerContainer.removeAllViews();
        bannerContainer.addView(mintegralBannerView);
        mintegralBannerView.setBannerAdListener(new BannerAdListener() {
            @Override
            public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                reportLoad(context, adUnitId, "mintegral", "4");
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded(ADPBannerView.this);
                }
            }

            @Override
            public void onLoadFailed(MBridgeIds mBridgeIds, String s) {
                if (openLogs) {
                    AdLogger.getInstance().logError(context, adUnitId, "mintegral#" + s, "4", "mintegral");
                }
                // A failure after a banner has loaded is only logged.
                if (loaded) {
                    return;
                }
                // With no sources left the mintegral error ends the load; otherwise the next
                // source is tried.
                if (fallbackSources.size() <= 0) {
                    notifyFailure("mintegral", "-1", s + "");
                } else {
                    tryNextSource();
                }
            }

            @Override
            public void onLogImpression(MBridgeIds mBridgeIds) {
                // An impression is counted in the config holder and reported to the caller as
                // onAdOpen.
                AdConfigHolder.recordImpression(adList, context);
                reportImpression(context, adUnitId, "mintegral", "4");
                if (adViewListener != null) {
                    adViewListener.onAdOpen(ADPBannerView.this);
                }
            }

            @Override
            public void onClick(MBridgeIds mBridgeIds) {
                reportClick(context, adUnitId, "mintegral", "4");
                if (adViewListener != null) {
                    adViewListener.onAdClicked(ADPBannerView.this);
                }
            }

            @Override
            public void onLeaveApp(MBridgeIds mBridgeIds) {

            }

            @Override
            public void showFullScreen(MBridgeIds mBridgeIds) {

            }

            @Override
            public void closeFullScreen(MBridgeIds mBridgeIds) {

            }

            // Closing the banner is passed on as onAdClose; the view is not removed here.
            @Override
            public void onCloseBanner(MBridgeIds mBridgeIds) {
                if (adViewListener != null) {
                    adViewListener.onAdClose(ADPBannerView.this);
                }
            }
        });
        mintegralBannerView.load();
    }

    /**
     * Dispatches on the source string. An unknown string ends the load with a failure when the
     * queue is empty; otherwise it is logged and skipped.
     */
    private void loadCurrentSource() {
        releaseAds();
        if ("google".equals(currentSource.getSource())) {
            loadGoogleBanner(currentSource.getId());
        } else if ("mintegral".equals(currentSource.getSource())) {
            loadMintegralBanner(currentSource.getId());
        } else if ("pangle".equals(currentSource.getSource())) {
            loadPangleBanner(currentSource.getId());
        } else if ("bigo".equals(currentSource.getSource())) {
            loadBigoBanner(currentSource.getId());
        } else if ("amazon".equals(currentSource.getSource())) {
            loadAmazonBanner(currentSource.getId());
        } else if ("unity".equals(currentSource.getSource())) {
            loadUnityBanner(currentSource.getId());
        } else if (fallbackSources != null && fallbackSources.size() == 0) {
            notifyFailure("adpsdk", "-1", "type error ad timed out");
        } else {
            if (openLogs) {
                AdLogger.getInstance().logError(context, adUnitId, "adpsdk" + "# ad type error", "4", "adpsdk");
            }
            tryNextSource();
        }
    }

    /**
     * Loads only with an id, ADP.UNITY_INIT_BOOLEAN set and an Activity context; a finishing or
     * destroyed Activity ends the load without trying other sources.
     */
    private void loadUnityBanner(String adid) {
        if (adid != null && ADP.UNITY_INIT_BOOLEAN && context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                notifyFailure("adpsdk", "-1", "activity isFinishing ");
                return;
            }
            reportRequest(context, adUnitId, "unity", "4");
            // 320*50大小的banner
            UnityBannerSize bannersize = new UnityBannerSize(320, 50);
            unityBannerView = new BannerView(activity, adid, bannersize);
            unityBannerView.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    reportLoad(context, adUnitId, "unity", "4");
                    loaded = true;
                    if (adViewListener != null) {
                        adViewListener.onAdLoaded(ADPBannerView.this);
                    }
                }

                @Override
                public void onBannerClick(BannerView bannerView) {
                    reportClick(context, adUnitId, "unity", "4");
                    if (adViewListener != null) {
                        adViewListener.onAdClicked(ADPBannerView.this);
                    }
                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
                    if (openLogs) {
                        AdLogger.getInstance().logSourceError(context, adUnitId, "unity" + "#" + bannerErrorInfo.errorMessage, "4", "unity", currentSource);
                    }
                    if (loaded) {
                        return;
                    }
                    if (fallbackSources.size() <= 0) {
                        notifyFailure("unity", "-1", bannerErrorInfo.errorMessage + "");
                    } else {
                        tryNextSource();
                    }
                }

                @Override
                public void onBannerLeftApplication(BannerView bannerView) {

                }

                @Override
                public void onBannerShown(BannerView bannerView) {
                    AdConfigHolder.recordImpression(adList, context);
                    reportImpression(context, adUnitId, "unity", "4");
                    if (adViewListener != null) {
                        adViewListener.onAdOpen(ADPBannerView.this);
                    }
                }
            });
            // The view is added before load so it is already in the hierarchy when the banner
            // arrives.
            bannerContainer.removeAllViews();
            bannerContainer.addView(unityBannerView);
            unityBannerView.load();
            return;
        }
        // Any other unmet condition is handled like an unknown source type: fail when the queue is
        // empty, otherwise skip to the next source.
        if (fallbackSources != null && fallbackSources.size() == 0) {
            notifyFailure("unity", "-1", "type error ad timed out");
        } else {
            if (openLogs) {
                AdLogger.getInstance().logError(context, adUnitId, "unity" + "# ad type error", "4", "unity");
            }
            tryNextSource();
        }
    }

    /**
     * Persists the next start index; with no context it does nothing.
     */
    private void saveSourceIndex(String index) {
        if (context == null) {
            return;
        }
        IPSharedPreferencesUtil spUtil = new IPSharedPreferencesUtil(context.getApplicationContext());
        spUtil.putString("bannerad_index", index);
    }

    /**
     * The only path to onAdFailed. Example: ("google", "G3", "msg") logs "google#G3#msg", while
     * the listener gets code "G3" and message "msg" as separate fields.
     */
    private void notifyFailure(String platform, String code, String message) {
        String errorMessage = platform + "#" + code + "#" + message;
        if (openLogs) {
            AdLogger.getInstance().logError(context, adUnitId, errorMessage, "4", platform);
        }
        if (adViewListener != null) {
            adViewListener.onAdFailed(ADPBannerView.this, new AdError(code, message));
        }
    }

    /**
     * Two steps: a bid request for a 320x50 slot with refresh off, then showAmazonBanner renders
     * the returned bundle. Bid failures go through handleLoadError with code -1.
     */
    private void loadAmazonBanner(String adid) {
        if (adid == null) {
            notifyFailure("adpsdk", "-1", "adid is null");
            return;
        }
        reportRequest(context, adUnitId, "amazon", "4");
        DTBAdNetworkInfo dtbAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.ADMOB);
        DTBAdRequest loader = new DTBAdRequest(dtbAdNetworkInfo);
        loader.setRefreshFlag(false);
        loader.setSizes(new DTBAdSize(320, 50, adid));
        loader.loadAd(new DTBAdCallback() {

            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                handleLoadError(-1, adError.getMessage(), "amazon");
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                showAmazonBanner(dtbAdResponse);
            }
        });
    }

    /**
     * The container is resized to 50 dp tall before the request. On success handleBannerLoaded
     * stores the ad, shows its view and only then binds interaction callbacks, so they attach to
     * the stored ad.
     */
    private void loadBigoBanner(String adid) {
        if (adid == null) {
            notifyFailure("adpsdk", "-1", "adid is null");
            return;
        }
        if (width <= 0) {
            bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 50)));
        } else {
            bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(width, DisplayUtil.dp2px(context, 50)));
        }
        BannerAdRequest adRequest = new BannerAdRequest.Builder()
                .withSlotId(adid)
                .withAdSizes(sg.bigo.ads.api.AdSize.BANNER)
                .build();
        reportRequest(context, adUnitId, "bigo", "4");
        BannerAdLoader bannerAdLoader = new BannerAdLoader.Builder()
                .withAdLoadListener(new AdLoadListener() {
                    @Override
                    public void onAdLoaded(sg.bigo.ads.api.Ad ad) {
                        handleBannerLoaded((BannerAd) ad);
                    }

                    @Override
                    public void onError(sg.bigo.ads.api.AdError adError) {
                        handleLoadError(adError.getCode(), adError.getMessage(), "bigo");
                    }

                    private void handleBannerLoaded(BannerAd ad) {
                        // A second load callback after a banner is shown is ignored.
                        if (loaded) {
                            return;
                        }
                        // A success callback without an ad counts as a load failure, so fallback
                        // still happens.
                        if (ad == null) {
                            handleLoadError(-1, "广告回掉加载成功，但是广告list为null", "bigo");
                            return;
                        }
                        loaded = true;
                        if (adViewListener != null) {
                            adViewListener.onAdLoaded(ADPBannerView.this);
                        }
                        reportLoad(context, adUnitId, "bigo", "4");
                        bigoBannerAd = ad;
                        if (bannerContainer != null) {
                            bannerContainer.removeAllViews();
                            bannerContainer.addView(bigoBannerAd.adView());
                        }
                        bindInteractionListener();
                    }

                    private void bindInteractionListener() {
                        bigoBannerAd.setAdInteractionListener(new AdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                reportClick(context, adUnitId, "bigo", "4");
                                if (adViewListener != null) {
                                    adViewListener.onAdClicked(ADPBannerView.this);
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                AdConfigHolder.recordImpression(adList, context);
                                reportImpression(context, adUnitId, "bigo", "4");
                                if (adViewListener != null) {
                                    adViewListener.onAdOpen(ADPBannerView.this);
                                }
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdClosed() {
                                if (adViewListener != null) {
                                    adViewListener.onAdClose(ADPBannerView.this);
                                }
                            }

                            // Errors after display go through handleLoadError; since loaded is
                            // true by then, they are only logged.
                            @Override
                            public void onAdError(sg.bigo.ads.api.AdError adError) {
                                handleLoadError(adError.getCode(), adError.getMessage(), "bigo");
                            }
                        });
                    }
                })
                .build();
        bannerAdLoader.loadAd(adRequest);
    }

    /**
     * Read only when a source starts loading or getAdSize runs, so a change takes effect on the
     * next load.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Every constructor ends in initView, so the config refresh and inflation happen at
     * construction time.
     */
    public ADPBannerView(Context context) {
        super(context);
        initView(context, null);
    }

    public ADPBannerView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0 so inflation from XML also runs initView once.
        this(context, attrs, 0);
    }

    public ADPBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    //adp广告加载监听
    public interface AdViewListener {
        void onAdLoaded(ADPBannerView adView);

        void onAdFailed(ADPBannerView adView, AdError adError);

        void onAdClicked(ADPBannerView adView);

        void onAdOpen(ADPBannerView adView);

        void onAdClose(ADPBannerView adView);
    }

    /**
     * Converts a pixel width to dp for the adaptive size. Example: 1080 px at density 3.0 gives
     * 360 dp; after setWidth(720) on that screen it gives 240 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        if (width > 0) {
            widthPixels = width;
        }

        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * Builds the view with its listener and then fetches with the bid's rendering bundle. On load
     * the container is forced to 320x50 dp and the view is added; impression, click and close are
     * forwarded like other sources.
     */
    private void showAmazonBanner(DTBAdResponse dtbAdResponse) {
        amazonAdView = new DTBAdView(context, new DTBAdBannerListener() {
            boolean firstLoad = true;

            @Override
            public void onAdLoaded(View view) {
                firstLoad = false;
                // A second load callback after a banner is shown is ignored.
                if (loaded) {
                    return;
                }
                if (view == null) {
                    handleLoadError(-1, "广告回掉加载成功，但是广告list为null", "amazon");
                    return;
                }
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded(ADPBannerView.this);
                }
                reportLoad(context, adUnitId, "amazon", "4");
                View containerParentLayout = bannerContainer;
                if (containerParentLayout == null) {
                    return;
                }
                ViewGroup.LayoutParams params = containerParentLayout.getLayoutParams();
                // Pixel size follows density, e.g. at density 2.0 the container becomes 640x100
                // px.
                params.height = DisplayUtil.dp2px(context, 50);
                params.width = DisplayUtil.dp2px(context, 320);
                bannerContainer.setLayoutParams(params);
                bannerContainer.removeAllViews();
                bannerContainer.addView(amazonAdView);
            }

            @Override
            public void onAdFailed(View view) {
                handleLoadError(-1, "banner onAdFailed  amazon", "amazon");
            }

            @Override
            public void onAdOpen(View view) {

            }

            @Override
            public void onAdLeftApplication(View view) {

            }

            @Override
            public void onAdClosed(View view) {
                if (adViewListener != null) {
                    adViewListener.onAdClose(ADPBannerView.this);
                }
            }

            @Override
            public void onImpressionFired(View view) {
                AdConfigHolder.recordImpression(adList, context);
                reportImpression(context, adUnitId, "amazon", "4");
                if (adViewListener != null) {
                    adViewListener.onAdOpen(ADPBannerView.this);
                }
            }

            @Override
            public void onAdClicked(View view) {
                reportClick(context, adUnitId, "amazon", "4");
                if (adViewListener != null) {
                    adViewListener.onAdClicked(ADPBannerView.this);
                }
            }
        });
        Bundle mBundle = dtbAdResponse.getRenderingBundle();
        amazonAdView.fetchAd(mBundle);
    }

    /**
     * Removes the failed source from the queue by index, scanning from the end and stopping at the
     * first match, then loads the queue head. Trace: queue [index 2, index 0] with current index 2
     * leaves [index 0], and index 0 becomes current. If the removal empties the queue, it returns
     * without loading.
     */
    private void tryNextSource() {
        switchingSource = true;
        for (int i = fallbackSources.size() - 1; i >= 0; i--) {
            if (currentSource.getIndex() == ((SourceVO) fallbackSources.get(i)).getIndex()) {
                fallbackSources.remove(i);
                break;
            }
        }
        if (fallbackSources.size() > 0) {
            currentSource = (SourceVO) fallbackSources.get(0);
            fallbackSources.remove(0);
            loadCurrentSource();
        }
    }

    /**
     * When Pangle is not initialised, this source is skipped, or reported as a failure when no
     * other source is left.
     */
    private void loadPangleBanner(String adid) {
        if (adid == null) {
            notifyFailure("adpsdk", "-1", "adid is null");
            return;
        }
        if (!ADP.PANGLE_INIT_BOOLEAN) {
            if (fallbackSources.size() <= 0) {
                notifyFailure("pangle", "-1", "pangle not init");
            } else {
                tryNextSource();
            }
            return;
        }
        // The request size is fixed at 320x50 while the container width follows setWidth.
        PAGBannerSize pagBannerSize = PAGBannerSize.BANNER_W_320_H_50;
        PAGBannerRequest pagBannerRequest = new PAGBannerRequest(pagBannerSize);
        if (width <= 0) {
            bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 50)));
        } else {
            bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(width, DisplayUtil.dp2px(context, 50)));
        }
        reportRequest(context, adUnitId, "pangle", "4");
        // 调用 loadAd 方法来获取 Banner 广告数据，并处理返回结果
        PAGBannerAd.loadAd(adid, pagBannerRequest, new PAGBannerAdLoadListener() {
            @Override
            public void onError(int i, String s) {
                handleLoadError(i, s, "pangle");
            }

            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                if (loaded) {
                    return;
                }
                // A success callback without an ad counts as a load failure so the fallback chain
                // continues.
                if (ad == null) {
                    handleLoadError(-1, "广告回掉加载成功，但是广告list为null", "pangle");
                    return;
                }
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded(ADPBannerView.this);
                }
                reportLoad(context, adUnitId, "pangle", "4");
                ad.setAdInteractionListener(new PAGBannerAdInteractionListener() {
                    // 广告展示的回调
                    @Override
                    public void onAdShowed() {
                        AdConfigHolder.recordImpression(adList, context);
                        reportImpression(context, adUnitId, "pangle", "4");
                        if (adViewListener != null) {
                            adViewListener.onAdOpen(ADPBannerView.this);
                        }
                    }

                    // 广告点击的回调
                    @Override
                    public void onAdClicked() {
                        reportClick(context, adUnitId, "pangle", "4");
                        if (adViewListener != null) {
                            adViewListener.onAdClicked(ADPBannerView.this);
                        }
                    }

                    // 广告关闭的回调
                    @Override
                    public void onAdDismissed() {
                        if (adViewListener != null) {
                            adViewListener.onAdClose(ADPBannerView.this);
                        }
                    }
                });
                // 将 Banner 广告添加到 bannerContainer 中展示
                bannerContainer.removeAllViews();
                bannerContainer.addView(ad.getBannerView());
            }
        });
    }

    /**
     * Shared failure path for the amazon, bigo and pangle sources. It logs first, ignores the
     * error once a banner has loaded, and otherwise ends the load or moves on; a code of -1
     * becomes "-1" in the report.
     */
    private void handleLoadError(int code, String message, String platform) {
        if (openLogs) {
            AdLogger.getInstance().logError(context, adUnitId, platform + "#" + message, "4", platform);
        }
        if (loaded) {
            return;
        }
        if (fallbackSources.size() <= 0) {
            notifyFailure(platform, "" + code, "" + message);
        } else {
            tryNextSource();
        }
    }

    /**
     * Per-load report flags: the first request, load, impression and click of a load go to the
     * logFirst methods and later ones to the plain methods. They span sources, so a fallback
     * source's request after a failed one is logged as a plain request.
     */
    protected boolean requestReported = false;
    protected boolean loadReported = false;
    protected boolean impressionReported = false;
    protected boolean clickReported = false;
    protected boolean extraReported = false;

    /**
     * Logs the id of currentSource, so it must be called while the loading source is still
     * current.
     */
    protected void reportLoad(Context context, String adUnitId, String type, String adType) {
        if (!openLogs) {
            return;
        }
        if (!loadReported) {
            loadReported = true;
            AdLogger.getInstance().logFirstLoad(context, adUnitId, type, adType, currentSource.getId());
        } else {
            AdLogger.getInstance().logLoad(context, adUnitId, type, adType, currentSource.getId());
        }
    }

    /**
     * Called only from loadAd here, so the first-event flags cover one loadAd call including its
     * fallbacks.
     */
    protected void resetReportFlags() {
        requestReported = false;
        loadReported = false;
        impressionReported = false;
        clickReported = false;
        extraReported = false;
    }

    protected void reportImpression(Context context, String adUnitId, String type, String adType) {
        if (!openLogs) {
            return;
        }
        if (!impressionReported) {
            impressionReported = true;
            AdLogger.getInstance().logFirstImpression(context, adUnitId, type, adType, currentSource.getId());
        } else {
            AdLogger.getInstance().logImpression(context, adUnitId, type, adType, currentSource.getId());
        }
    }

    protected void reportClick(Context context, String adUnitId, String type, String adType) {
        if (!openLogs) {
            return;
        }
        if (!clickReported) {
            clickReported = true;
            AdLogger.getInstance().logFirstClick(context, adUnitId, type, adType, currentSource.getId());
        } else {
            AdLogger.getInstance().logClick(context, adUnitId, type, adType, currentSource.getId());
        }
    }

    protected void reportRequest(Context context, String adUnitId, String type, String adType) {
        if (!openLogs) {
            return;
        }
        if (!requestReported) {
            requestReported = true;
            AdLogger.getInstance().logFirstRequest(context, adUnitId, type, adType, currentSource.getId());
        } else {
            AdLogger.getInstance().logRequest(context, adUnitId, type, adType, currentSource.getId());
        }
    }

    /**
     * Replaces any earlier view, adds the new one to the container, sets the container height to
     * wrap content and sets the adaptive size, since the view needs a size before loadAd. The
     * listener is set before loading so no callback is missed.
     */
    private void loadGoogleBanner(String adid) {
        if (googleAdView != null) {
            googleAdView.destroy();
            googleAdView = null;
        }
        // Create a new ad view.
        googleAdView = new AdView(getContext());
        googleAdView.setAdUnitId(adid);
        bannerContainer.removeAllViews();
        bannerContainer.addView(googleAdView);
        ViewGroup.LayoutParams containerParams = bannerContainer.getLayoutParams();
        if (containerParams != null) {
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bannerContainer.setLayoutParams(containerParams);
        }
        googleAdView.setAdSize(getAdSize());
        Bundle extras = new Bundle();
        // Only these two adPosition values add a collapsible extra; any other value sends an empty
        // extras bundle.
        if (adList != null && adList.getAdPosition() != null) {
            if ("10702".equals(adList.getAdPosition())) {
                extras.putString("collapsible", "top");
            } else if ("10703".equals(adList.getAdPosition())) {
                extras.putString("collapsible", "bottom");
            }
        }
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        reportRequest(context, adUnitId, "google", "4");
        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (openLogs) {
                    AdLogger.getInstance().logError(context, adUnitId, "google" + "#" + error.getMessage(), "4", "google");
                }
                if (loaded) {
                    return;
                }
                if (fallbackSources.size() <= 0) {
                    // The network error code gets a G prefix, e.g. code 3 is reported as "G3".
                    notifyFailure("google", "G" + error.getCode(), error.getMessage() + "");
                } else {
                    tryNextSource();
                }
            }

            @Override
            public void onAdLoaded() {
                reportLoad(context, adUnitId, "google", "4");
                loaded = true;
                if (adViewListener != null) {
                    adViewListener.onAdLoaded(ADPBannerView.this);
                }
            }

            @Override
            public void onAdImpression() {
                AdConfigHolder.recordImpression(adList, context);
                reportImpression(context, adUnitId, "google", "4");
                if (adViewListener != null) {
                    adViewListener.onAdOpen(ADPBannerView.this);
                }
            }

            @Override
            public void onAdClicked() {
                reportClick(context, adUnitId, "google", "4");
                if (adViewListener != null) {
                    adViewListener.onAdClicked(ADPBannerView.this);
                }
            }

            @Override
            public void onAdClosed() {
                if (adViewListener != null) {
                    adViewListener.onAdClose(ADPBannerView.this);
                }
            }
        });

        // Start loading the ad in the background.
        googleAdView.loadAd(request);
    }
}
