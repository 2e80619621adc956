/*
 * Loads the app's remote ad configuration, starts each ad network it names, and tracks the outcome
 * in shared static flags. The public initialize overloads store consent values, app logo and app
 * id in static fields, then all lead to the synchronized three-argument initialize. That method
 * clears the config, loads it through AdConfigHolder, and on success starts MobileAds plus any
 * optional networks whose ids are present. Whichever network finishes first marks the SDK ready
 * and delivers onSuccess once. startPreload and the isAd...Available checks depend on that ready
 * state and on the config's ad cache switch.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welnolor.sdk.dto.ADPConfig;
import com.welnolor.sdk.dto.AdError;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.tool.AdInfoListener;
import com.welnolor.sdk.util.ClassUtils;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.amazon.device.ads.AdRegistration;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.preload.PreloadCallback;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.LevelPlay;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import sg.bigo.ads.api.AdConfig;

/**
 * 广告聚合管理器
 */
public class ADP {
    protected static final String MAX = "max";//max
    protected static final String MINTEGRAL = "mintegral";//mintegral
    protected static final String PANGLE = "pangle";//pangle
    protected static final String BIGO = "bigo";//bigo
    protected static final String ADSPLUSADX = "adsplusadx";//adsplusadx
    protected static final String UNITY = "unity";//unity
    protected static final String LIFTOFF = "liftoff";//liftoff
    protected static final String IRONSOURCE = "ironsource";//ironsource
    protected static final String AMAZON = "amazon";//amazon
    protected static final String GOOGLE = "google";//google
    protected static final String GOOGLECACHE = "googleCache";//google cache
    protected static final String ADP_BIGO = "unad_bigo";//adp bigo
    protected static final String ADP_PANGLE = "unad_pangle";//adp pangle
    protected static final String PANGLE_IS = "pangle_is";//pangle_inter
    protected static final String IRONSOURCE_IS = "ironsource_is";//ironsource_inter
    protected static final String BIGO_IS = "bigo_is";//bigo_inter
    protected static final String ADPTAG = "ADP_SDK";//ADP_SDK TAG
    public static final String VERSION = "4.2.7.6";//Version
    protected static boolean ISOPENTAG = true;
    //open/close logs
    protected static boolean isOpenLogsBoolean = false;
    protected static ADPConfig adpConfig = null;
    protected static String serviceId;
    /**
     * Created when the class loads, so it is tied to the looper of the thread that first touches
     * ADP; the Mintegral start-up is posted through it.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Set to true by the first network callback that completes (MobileAds, Unity, Bigo, Pangle or
     * the posted Mintegral task), and set to false on every error path of initialize.
     */
    private static boolean ISINITSUCCESS = false;
    /**
     * Guards AdLogger so that at most one of reportInitSuccess or reportInitError is sent once it
     * is set; every report site checks it first and then sets it.
     */
    private static boolean isinitSdk = false;//init result already reported
    private static boolean configurationError = false;//is config error
    /**
     * The three preload flags only ever turn on in the shown code, so each later startPreload call
     * also preloads every type requested by earlier calls.
     */
    private static boolean PRELOAD_SPLASH = false;//is preload splash
    private static boolean PRELOAD_INTERSTITIAL = false;//is preload interstitial
    private static boolean PRELOAD_REWARDED = false;//is preload rewarded
    protected static String APPID = "";
    protected static boolean MOPUB_INIT_BOOLEAN = false;
    protected static boolean PANGLE_INIT_BOOLEAN = false;//pangle init
    protected static boolean BIGO_INIT_BOOLEAN = false;//bigo init
    protected static boolean UNITY_INIT_BOOLEAN = false;//unity init
    /**
     * Checked and then set before each onSuccess call, so only the first network to finish reaches
     * the caller's InitCallback.
     */
    private static boolean isCallBack = false;//init success callback delivered
    /**
     * Set only by the MobileAds completion listener; together with ISINITSUCCESS it lets repeated
     * initialize calls return at once.
     */
    private static boolean GOOGLE_INIT_BOOLEAN = false;// google init

    protected static int appMuted = -1;//app level: -1 not set, 0 not muted, 1 muted
    /**
     * Besides 1, the code also checks CCPA for -1, which counts the same as 1 when do-not-sell
     * flags are set for Bigo and LevelPlay; GDPR is treated as consent only when it equals exactly
     * 1.
     */
    private static int GDPR = 1; //default 1
    private static int CCPA = 1;//default 1
    private static int coppa = 0;//1 child directed, default 0
    private static int appLogo = 0;//app logoId


    /***
     * get ccpa
     * @return
     */
    static int getCcpaConsent() {
        return CCPA;
    }
    /***
     * get gdpr
     * @return
     */
    static int getGdprConsent() {
        return GDPR;
    }

    //pangle
    private static PAGConfig buildConfig(Context context,String appId) {

        // The Pangle consent is 1 only when GDPR is 1, so a GDPR of 0 or -1 both send 0; appIcon
        // takes the logo id stored by an initialize overload, 0 if none was given.
        PAGConfig.Builder builder=new PAGConfig.Builder().appId(appId)
                .useTextureView(true)
                .setPAConsent(GDPR == 1 ? 1 : 0).debugLog(false).supportMultiProcess(false).appIcon(appLogo);

        ClassUtils.hasMethod("com.bytedance.sdk.openadsdk.api.init.PAGConfig","setDoNotSell");
        ClassUtils.hasMethod("com.bytedance.sdk.openadsdk.api.init.PAGConfig","setChildDirected");
        return builder.build();
    }

    /***
     * is callback delivered
     * @return
     */
    static boolean isCallBack() {
        return isCallBack;
    }

    /**
     * if init result is reported
     * @return
     */
    static boolean isInitSdk() {
        return isinitSdk;
    }

    /**
     * get main handler
     * @return
     */
    static Handler getHandler() {
        return mHandler;
    }

    /***
     * set google init
     * @param b
     */
    static void setGoogleInit(boolean b) {
        GOOGLE_INIT_BOOLEAN = b;
    }

    /***
     * init success
     * @param b
     */
    static void setInitSuccess(boolean b) {
        ISINITSUCCESS = b;
    }

    /**
     * get ccpa
     * @return
     */
    protected static int getCCPA() {
        return CCPA;
    }
    /**
     * get coppa
     * @return
     */
    protected static int getCoppa() {
        return coppa;
    }
    /**
     * get gdpr
     * @return
     */
    protected static int getGDPR() {
        return GDPR;
    }
    /**
     * set config error
     * @param b
     */
    static void setConfigurationError(boolean b) {
        configurationError = b;
    }
    /***
     * call back
     * @param callBack
     */
    static void setCallBack(boolean callBack) {
        isCallBack = callBack;
    }
    /***
     * init ads sdk
     * @param appId app ID
     * @param context context
     * @param callback InitCallback
     * @param GDPR default 1
     * @param CCPA default 1
     * @param coppa 1 child directed, default 0
     * @param appLogoId app logoId
     */
    public static void initialize(String appId, Context context, InitCallback callback, int GDPR, int CCPA, int coppa, int appLogoId) {
        // These values stay in the static fields after this call, so later calls to the plain
        // three-argument initialize reuse them instead of resetting to defaults.
        ADP.GDPR = GDPR;
        ADP.CCPA = CCPA;
        ADP.coppa = coppa;
        ADP.appLogo = appLogoId;
        APPID = appId;
        initialize(appId, context, callback);
    }

    /***
     * isAdAvailable
     * @param context
     * @param adUnitId
     */
    protected static boolean isAdAvailable(Activity context, String adUnitId) {
        // Returns false unless the config enables the ad cache, so a cached app open ad is
        // reported only when startPreload could have created it.
        return isAdCache() && AppOpenAd.isAdAvailable(context,adUnitId);
    }
    /***
     * whether the google ad cache is enabled
     */
    private static boolean isAdCache() {
        // Checks by reflection whether startPreload exists on MobileAds, so apps built with an Ads
        // library that lacks preloading get false instead of a failure.
        if (!ClassUtils.hasMethod("com.google.android.gms.ads.MobileAds","startPreload")){
            return false;
        }
        // The cache counts as enabled only when the config's adCache value is exactly the string
        // "1"; null or any other text disables it.
        return AdConfigHolder.adInfo.getAdCache()!=null && "1".equals(AdConfigHolder.adInfo.getAdCache());
    }
    /***
     * isAdAvailable
     * @param context
     * @param adUnitId
     */
    protected static boolean isAdInterstitialAdAvailable(Context context, String adUnitId) {
            return  isAdCache() && InterstitialAd.isAdAvailable(context,adUnitId);
    }
    /***
     * isAdAvailable
     * @param context
     * @param adUnitId
     */
    protected static boolean isAdRewardedAdAvailable(Context context, String adUnitId) {
        return isAdCache() && RewardedAd.isAdAvailable(context,adUnitId);
    }

    /**
     * if config error
     * @return
     */
    protected static boolean isConError() {
        return configurationError;
    }
    /**
     * is google init
     * @return
     */
    protected static boolean isGoogleInit() {
        return GOOGLE_INIT_BOOLEAN;
    }

    /***
     * is init success
     * @return true init success
     */
    public static boolean isInitSuccess() {
        return ISINITSUCCESS;
    }

    /***
     * set init
     * @param initSdk
     */
    static void setInitSdk(boolean initSdk) {
        isinitSdk = initSdk;
    }

    /***
     * set pangle config
     * @param context
     * @param appId
     * @return
     */
    static PAGConfig buildPangleConfig(Context context,String appId) {
        return buildConfig(context,appId);
    }

    /***
     * set global muted
     * @param muted
     */
    public static void setGlobalMute(boolean muted) {
        // The choice is stored so that the MobileAds completion listener can apply it if this is
        // called before Google has finished initializing.
        if (muted) {//mute
            appMuted=1;
        }
        else {//not mute
            appMuted=0;
        }

        // If MobileAds is already initialized, the setting takes effect now; otherwise it waits in
        // appMuted.
        if (GOOGLE_INIT_BOOLEAN){
            MobileAds.setAppMuted(muted);
        }
    }

    /***
     * 预加载广告
     * @param context activity
     * @param adType 1 app open, 2 rewarded, 3 interstitial
     */
    public static void startPreload(Activity context,  int adType) {
        try {
            // Preloading needs a live activity and a finished initialize; a finishing or destroyed
            // activity is rejected the same way as null.
            if (context==null|| context.isFinishing() || context.isDestroyed()||!isInitSuccess()){
                Log.e("ADP_SDK","startPreload error,activity is null or not init success ");
                return;
            }
            if (AdConfigHolder.adInfo==null || AdConfigHolder.adInfo.getAdUnits()==null || AdConfigHolder.adInfo.getAdUnits().size()<=0){
                Log.e("ADP_SDK","startPreload error,adUnits is null or size is 0 ");
                return;
            }
            // Returns without logging when the config's adCache value is not exactly "1", the same
            // rule isAdCache applies.
            if (AdConfigHolder.adInfo.getAdCache()==null || !"1".equals(AdConfigHolder.adInfo.getAdCache())){
                return;
            }

            if (!ClassUtils.hasMethod("com.google.android.gms.ads.MobileAds","startPreload")){
                Log.e("ADP_SDK","startPreload error,MobileAds not exists ");
                return;
            }
            // Any adType other than 1, 2 or 3 returns before anything is recorded or preloaded.
            List<PreloadConfiguration> preloadConfigurations = new ArrayList<>();
            // 添加需要预加载的广告
            if (adType == 1) {
                PRELOAD_SPLASH = true;
            }else if (adType == 2) {
                PRELOAD_REWARDED = true;
            } else if (adType ==3) {
                PRELOAD_INTERSTITIAL = true;
            }
            else {
                return;
            }
            // The requested type is added here and again by its own flag below; for example,
            // calling with 2 after an earlier call with 1 adds select(2), then select(1) and
            // select(2), and the loop below removes the repeated rewarded entries.
            preloadConfigurations.addAll(AdSourceSelector.select(adType));
            if (PRELOAD_SPLASH){
                preloadConfigurations.addAll(AdSourceSelector.select(1));
            }
            if (PRELOAD_REWARDED){
                preloadConfigurations.addAll(AdSourceSelector.select(2));
            }
            if (PRELOAD_INTERSTITIAL){
                preloadConfigurations.addAll(AdSourceSelector.select(3));
            }

            if (preloadConfigurations.size()==0){
                return;
            }

            //remove repeat id
            for (int i = 0; i < preloadConfigurations.size(); i++) {
                int index=i+1;
                for ( ; index < preloadConfigurations.size(); index++) {
                    String id1 = preloadConfigurations.get(i).getAdUnitId().toLowerCase().trim();
                    String id2 = preloadConfigurations.get(index).getAdUnitId().toLowerCase().trim();
                    if (id1.equals(id2)) {
                        preloadConfigurations.remove(index);
                        // Stepping back keeps the element that moved into the removed slot from
                        // being skipped when index is incremented.
                        index--;
                    }
                }
            }

            // 预加载广告
            PreloadCallback preloadCallback=new PreloadCallback(){
                // Looks up the configured ad list for the preloaded unit id and sends nothing if
                // no matching list with an ad unit id is found.
                private void report(String report,PreloadConfiguration configuration,Activity context){
                    try{
                        String error= ADP.VERSION;
                        AdList adList = AdSourceSelector.select(configuration.getAdUnitId());
                        if (adList == null || adList.getAdUnitId()==null){
                            return;
                        }
                        String adtype="";
                        // Here interstitial is sent as "2" and rewarded as "3", the opposite of
                        // startPreload's adType numbering; any other format leaves adtype empty.
                        if ("APP_OPEN_AD".equals(configuration.getAdFormat().name())){
                            adtype="1";
                        }else if ("INTERSTITIAL".equals(configuration.getAdFormat().name())){
                            adtype="2";
                        }else if ("REWARDED".equals(configuration.getAdFormat().name())){
                            adtype="3";
                        }
                        if ("Request".equals(report)){
                            AdLogger.getInstance().reportPreloadRequest(context,adList.getAdUnitId(),GOOGLE,adtype,configuration.getAdUnitId());
                        }
                        else if ("Load".equals(report)){
                            AdLogger.getInstance().reportPreloadLoad(context,adList.getAdUnitId(),GOOGLE,adtype,configuration.getAdUnitId());
                        }

                    }catch (Exception e){
                        //ignore
                    }
                }
                @Override
                public void onAdsExhausted(PreloadConfiguration preloadConfiguration) {
                    // An exhausted cache is reported to AdLogger as a preload request.
                    report("Request",preloadConfiguration,context);
                    // 当没有可用缓存的广告时回调此函数
                }

                @Override
                public void onAdsAvailable(PreloadConfiguration preloadConfiguration) {
                    // Newly available cached ads are reported as a preload load.
                    report("Load",preloadConfiguration,context);
                    // 当有缓存广告可用时回调此函数
                }
            };
            // Any exception while setting up or starting the preload is caught below and ignored
            // without a log.
            MobileAds.startPreload(context, preloadConfigurations,preloadCallback );
        }
        catch (Exception e){
        }

    }

    /**
     * 初始化广告SDK
     *
     * @param adpConfig   AdpConfig
     * @param appId       app ID
     * @param context     Context
     * @param initCallback SDK配置返回状态
     */
    public static void initialize(ADPConfig adpConfig, String appId, Context context, InitCallback initCallback) {
        // A null config leaves the earlier consent values and logo in place; only the app id is
        // always replaced.
        if (adpConfig!=null){
            ADP.adpConfig=adpConfig;
            ADP.GDPR=adpConfig.getGDPR();
            ADP.CCPA=adpConfig.getCCPA();
            ADP.coppa=adpConfig.getCoppa();
            ADP.appLogo=adpConfig.getAppLogo();
        }

        APPID = appId;
        initialize(appId, context, initCallback);
    }


    /**
     * 初始化广告SDK
     *
     * @param appId       app ID
     * @param context    Context
     * @param callback   InitCallback
     * @param appLogoId 图标ID
     */
    public static void initialize(String appId, Context context, InitCallback callback, int appLogoId) {
        ADP.appLogo = appLogoId;
        APPID = appId;
        initialize(appId, context, callback);
    }

    /**
     * 初始化广告SDK
     *
     * @param appId         app ID
     * @param context      Context
     * @param initCallback InitCallback
     */
    public synchronized static void initialize(final String appId, final Context context, final InitCallback initCallback) {


        Log.i(ADPTAG,"版本:"+VERSION+"版本时间:0813");
        // The early return needs both flags; a Unity or Bigo success alone sets ISINITSUCCESS but
        // not the Google flag, so a repeat call still reloads the config until MobileAds has
        // finished.
        if (GOOGLE_INIT_BOOLEAN && ISINITSUCCESS) {
            if (initCallback != null) {
                initCallback.onSuccess();
            }
            return;
        }
        APPID = appId;
        try {

            AdLogger.getInstance().init(context, appId);
            IPSharedPreferencesUtil iPSharedPreferencesUtil = new IPSharedPreferencesUtil(context);
            // The status left by the previous run is read before being reset to "0"; it stays "0"
            // unless onAdLoadOk reaches the point where it writes "1".
            String mInitSdk = iPSharedPreferencesUtil.getString("init_sdk_status", "0");
            iPSharedPreferencesUtil.putString("init_sdk_status", "0");



            // Clears the held config before the new load, so code reading AdConfigHolder.adInfo
            // does not see data from an earlier run.
            AdConfigHolder.clear();

            // The listener receives either error or onAdLoadOk; the status read above is passed to
            // load.
            AdConfigHolder.load(appId, context,new AdInfoListener() {
                @Override
                public void error(String err, String errmsg) {
                    // Only for error code "99999" is a note about the init configuration appended
                    // to the message passed on.
                    if ("99999".equals(err)) {
                        errmsg += ",init configuration error";
                    }
                    if (initCallback != null) {
                        initCallback.onError(new AdError(err, errmsg));
                    }
                    if (!isinitSdk) {
                        AdLogger.getInstance().reportInitError(context, "" + errmsg);
                        isinitSdk = true;
                    }
                    // A load error clears the ready flag and marks the configuration as bad, which
                    // callers can read through isConError.
                    ISINITSUCCESS = false;
                    configurationError = true;
                }

                @Override
                public void onAdLoadOk() {

                    try {

                        if (AdConfigHolder.adInfo!=null){
                            // The config's own switch controls the SDK's extra logging from here
                            // on.
                            isOpenLogsBoolean=AdConfigHolder.adInfo.isOpenLogs();
                            Log.i("ADP_SDK","l_"+isOpenLogsBoolean);
                        }


                        // MobileAds is started on every successful load, even when no other
                        // network id is configured.
                        MobileAds.initialize(context, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                                if (!isCallBack()&& initCallback!=null) {
                                    setCallBack(true);
                                    initCallback.onSuccess();
                                }
                                setGoogleInit(true);
                                setInitSuccess(true);

                                // Applies a mute choice made by setGlobalMute before this listener
                                // ran; -1 means none was made.
                                if(appMuted!=-1){
                                    if (appMuted==1) {//mute
                                        MobileAds.setAppMuted(true);
                                    }
                                    else if(appMuted==0) {//not mute
                                        MobileAds.setAppMuted(false);
                                    }
                                }
                            }
                        });


                        if (AdConfigHolder.adInfo != null && AdConfigHolder.adInfo.getUnity() != null && AdConfigHolder.adInfo.getUnity().length() > 0) {
                            //set Unity
                            UnityAds.initialize(context.getApplicationContext(), AdConfigHolder.adInfo.getUnity(), false, new IUnityAdsInitializationListener() {
                                @Override
                                public void onInitializationComplete() {
                                    // Unity finishing first marks the SDK ready and calls
                                    // onSuccess even while MobileAds is still starting.
                                    ADP.setInitSuccess(true);
                                    ADP.UNITY_INIT_BOOLEAN = true;
                                    if (!isCallBack() &&initCallback!=null) {
                                        setCallBack(true);
                                        initCallback.onSuccess();
                                    }

                                }

                                @Override
                                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                                    // A Unity failure is only logged; it does not call onError or
                                    // clear the ready flag set by other networks.
                                    UNITY_INIT_BOOLEAN = false;
                                    Log.i("ADP_SDK", "uads error");
                                }
                            });


                        }

                        if (AdConfigHolder.adInfo != null && AdConfigHolder.adInfo.getBigo() != null && AdConfigHolder.adInfo.getBigo().length() > 0) {
                            //init bigo
                            BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR,(ADP.getGdprConsent() == 1));
                            // Bigo gets CCPA consent for 1 or -1, while its GDPR consent is true
                            // only for exactly 1.
                            if (ADP.getCcpaConsent() == 1 || ADP.getCcpaConsent() == -1) {
                                BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, true);
                            } else {
                                BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, false);
                            }
                            final AdConfig config = new AdConfig.Builder()
                                    .setAppId(AdConfigHolder.adInfo.getBigo())
                                    .setDebug(false)
                                    .build();
                            BigoAdSdk.initialize(context, config, new BigoAdSdk.InitListener() {
                                @Override
                                public void onInitialized() {
                                    ADP.setInitSuccess(true);
                                    ADP.BIGO_INIT_BOOLEAN = true;
                                    if (!isCallBack() &&initCallback!=null) {
                                        setCallBack(true);
                                        initCallback.onSuccess();
                                    }
                                }
                            });

                        }
                        // Amazon registration has no completion callback here, so it never changes
                        // the ready flags or calls onSuccess.
                        if (AdConfigHolder.adInfo != null && AdConfigHolder.adInfo.getAmazon() != null && AdConfigHolder.adInfo.getAmazon().length() > 0) {
                            //Amazon
                            AdRegistration.getInstance(AdConfigHolder.adInfo.getAmazon(), context);
                            AdRegistration.useGeoLocation(true);

                        }

                        if (AdConfigHolder.adInfo != null && AdConfigHolder.adInfo.getPangle() != null && AdConfigHolder.adInfo.getPangle().length() > 0) {
                            //init pangle
                            PAGSdk.init(context, buildPangleConfig(context,AdConfigHolder.adInfo.getPangle()), new PAGSdk.PAGInitCallback() {
                                @Override
                                public void success() {
                                    setInitSuccess(true);
                                    PANGLE_INIT_BOOLEAN = true;
                                    if (!isCallBack()&&initCallback!=null) {
                                        setCallBack(true);
                                        initCallback.onSuccess();
                                    }
                                }

                                // A Pangle failure leaves every flag unchanged and does not notify
                                // the caller.
                                @Override
                                public void fail(int i, String s) {

                                }
                            });
                        }


                        // Mintegral is started only when its configured value contains "#".
                        if (AdConfigHolder.adInfo != null && AdConfigHolder.adInfo.getMintegral() != null && AdConfigHolder.adInfo.getMintegral().length() > 0
                                && AdConfigHolder.adInfo.getMintegral().contains("#")) {

                            // Posted through the handler, so it runs later on that handler's
                            // looper; success is marked as soon as initMintegral returns.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MintegralInitializer.initMintegral(context);
                                    setInitSuccess(true);
                                    if (!isCallBack()&&initCallback!=null) {
                                        setCallBack(true);
                                        initCallback.onSuccess();
                                    }
                                }
                            });


                        }


                        // "1" is written once every network start has been requested, not when the
                        // networks have finished.
                        iPSharedPreferencesUtil.putString("init_sdk_status", "1");
                        if (!isInitSdk()) {
                            AdLogger.getInstance().reportInitSuccess(context);
                            setInitSdk(true);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        if (!isInitSdk()) {
                            AdLogger.getInstance().reportInitError(context, "初始化异常,Exception" + e.toString());
                            setInitSdk(true);
                        }
                        if (initCallback != null) {
                            initCallback.onError(new AdError("-1", "初始化异常,Exception" + e.toString()));
                        }
                        ISINITSUCCESS = false;
                        configurationError = true;
                        // A failure after loading also blanks the preference stored under "ADINFO"
                        // plus the app id.
                        new IPSharedPreferencesUtil(context).putString("ADINFO" + appId, "");
                    }

                }


            }, mInitSdk);


            // ironsource
            if (!ClassUtils.hasClass("com.unity3d.mediation.LevelPlay")){
                return;
            }
            // As with Bigo, a CCPA of 1 or -1 sets do_not_sell to "true"; only other values send
            // "false".
            if (CCPA==1 || CCPA==-1){
                LevelPlay.setMetaData("do_not_sell", "true");//传递true用户不同意认定方式
            }else {
                LevelPlay.setMetaData("do_not_sell", "false");//传递false用户同意认定方式
            }

            // Only a coppa of exactly 1 marks the app as child directed.
            if (coppa==1){
                LevelPlay.setMetaData("is_child_directed", "true");//child directed
            }else {
                LevelPlay.setMetaData("is_child_directed", "false");//not child directed
            }


        } catch (Exception e) {
            // Errors thrown while starting the load or setting LevelPlay data land here and are
            // reported like a load error: onError with code "-1", ready flag cleared and config
            // marked bad.
            e.printStackTrace();
            if (initCallback != null) {
                initCallback.onError(new AdError("-1", "init sdk error,adp"));
            }
            ISINITSUCCESS = false;
            if (!isinitSdk) {
                AdLogger.getInstance().reportInitError(context, "init sdk error,adp");
                isinitSdk = true;
            }
            configurationError = true;
        }
    }


    /**
     * onSuccess fires from the first network to finish. onError comes from a load error or from an
     * exception in either catch block, so both methods can run in the same initialize call.
     */
    public interface InitCallback {
        /**
         * 初始化成功
         */
        void onSuccess();

        void onError(AdError error);
    }

}
