/*
 * Builds static Retrofit clients behind three lazily created holders: a default one with 20 s
 * timeouts and a Gson converter, a long one with 35 s timeouts and an RxJava2 call adapter, and
 * one for a caller-supplied base URL. The services live in static fields shared by all holders.
 * mRetrofit is replaced on each getInstance(String) call, and createService builds from whichever
 * client was created last.
 */
package com.syrerix.base;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    private static volatile RetrofitManager instance;

    private static RetrofitManager instancez;
    private static RetrofitManager _longInstance;

    private static Retrofit mRetrofit;
    private static Retrofit mLongRetrofit;

    private static IHttpService mHttpService;
    private static IHttpService mHttpServicez;
    private static IHttpService mLongHttpServicez;

    private RetrofitManager() {
    }

    /**
     * Builds the default Retrofit and its IHttpService before the instance is assigned, so
     * getHttpService does not return null once this has returned.
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    initRetrofit();
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * The long client has neither a converter factory nor DynamicBaseUrlInterceptor, unlike the
     * two other clients here.
     */
    public static RetrofitManager getLongInstance() {
        if (_longInstance == null) {
            synchronized (RetrofitManager.class) {
                if (_longInstance == null) {
                    _longInstance = new RetrofitManager();
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .readTimeout(35, TimeUnit.SECONDS)
                            .writeTimeout(35, TimeUnit.SECONDS)
                            .connectTimeout(35, TimeUnit.SECONDS).build();
                    mLongRetrofit = new Retrofit.Builder()
                            .client(okHttpClient)
                            .baseUrl("https://api-server.example/")
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build();
                    mLongHttpServicez = mLongRetrofit.create(IHttpService.class);
                }
            }
        }
        return _longInstance;
    }

    /**
     * Clients built here time out after 20 s on connect, read and write, and send every request
     * through DynamicBaseUrlInterceptor.
     */
    private static void initRetrofit() {

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new DynamicBaseUrlInterceptor())
                .build();
        mRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl("https://api-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mHttpService = mRetrofit.create(IHttpService.class);
    }

    /**
     * Resets only the default and base-URL holders; the next getInstance call rebuilds the default
     * client, while the long holder and all static services keep their values.
     */
    public void Clear() {
        instance = null;
        instancez = null;
    }

    /**
     * 创建一个指定的接口service 动态使用需要实现的类
     */
    public <T> T createService(Class<T> cls) {
        // Uses the client mRetrofit holds at call time, which getInstance(String) may have
        // replaced with one for another base URL.
        return mRetrofit.create(cls);
    }

    public IHttpService getHttpService() {
        return mHttpService;
    }

    /**
     * Null until getInstance(String) has run at least once.
     */
    public IHttpService getHttpServiceAd() {
        return mHttpServicez;
    }

    public IHttpService getLongHttpService() {
        return mLongHttpServicez;
    }


    // Rebuilds the service for the given base URL on every call; an empty URL falls back to the statistics host.
    public static RetrofitManager getInstance(String baseUrl) {
        if (instancez == null) {
            synchronized (RetrofitManager.class) {
                if (instancez == null) {
                    instancez = new RetrofitManager();
                }
            }
        }
        initRetrofit(baseUrl);
        return instancez;
    }

    /**
     * baseUrl must be non-null, and Retrofit's builder rejects a base URL whose path does not end
     * in "/".
     */
    private static void initRetrofit(String baseUrl) {

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new DynamicBaseUrlInterceptor())
                .build();
        mRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(baseUrl.isEmpty() ? "https://stats-server.example/" : baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mHttpServicez = mRetrofit.create(IHttpService.class);

    }

}
