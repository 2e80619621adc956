/*
 * Rewrites where each outgoing OkHttp request is sent before passing it down the chain. If the URL
 * contains any of the payment fragments, the scheme and host are replaced with the payment
 * server's, while the path and query are kept. Then, if the system property names a server, its
 * scheme, host and port replace the current ones. Any exception during rewriting is swallowed, so
 * the request proceeds with whatever URL was built up to that point.
 */
package com.syrerix.base;

import androidx.annotation.NonNull;

import com.syrerix.common.util.LogUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 处理多个baseUrl
 */
public class DynamicBaseUrlInterceptor implements Interceptor {
    /**
     * System property with the server that takes the place of every backend host, e.g.
     * http://127.0.0.1:8080; unset, each request goes to the host it names.
     */
    public static final String SERVER_PROPERTY = "v720.server";

    //支付
    private final String[] PAY_DYNAMIC_URLS = {
            "getAliPayInfo",
            "reGetAlPayInfo",
            "getWxPayInfo",
            "reGetWxPayInfo",
            "googlePalyNotify",
            "createGoogleOrder",
            "purchasesSubscriptionsGet",
            "purchasesProductsGet",
            "lakalaCreateOrder",
            "lakalaNotify"};

    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            // 支付接口改用支付服务器的baseUrl
            int filed = judgeUrl(request.url().toString(), PAY_DYNAMIC_URLS);
            if (filed != -1) {
                HttpUrl parse = HttpUrl.parse("https://payment-api.example/");
                if (parse != null) {
                    HttpUrl newHttpUrl = parse.newBuilder()
                            .encodedPath(request.url().encodedPath())
                            .encodedQuery(request.url().encodedQuery())
                            .build();
                    Request.Builder builder = request.newBuilder();
                    request = builder.url(newHttpUrl).build();
                }
            }
            // This runs after the payment rewrite, so a server set in the property also overrides
            // the payment host.
            request = request.newBuilder().url(toServer(request.url())).build();
            LogUtil.i("DynamicBaseUrlInterceptor", "url:" + request.url().toString());
        } catch (Exception ignored) {
        }
        return chain.proceed(request);
    }

    /**
     * The url with the scheme, host and port of the SERVER_PROPERTY server, when it is set.
     */
    public static HttpUrl toServer(HttpUrl url) {
        // An unset property gives a string that HttpUrl.parse cannot read, so it returns null and
        // the URL is kept unchanged.
        HttpUrl server = HttpUrl.parse(System.getProperty(SERVER_PROPERTY, ""));
        return server == null ? url : url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }

    /**
     * 判断url是否包含列表中的某一项
     *
     * @param absolutelyUrl      url字符串
     * @param absolutelyUrlList  待匹配的片段列表
     * @return 第一个匹配片段在url中的位置，没有匹配时返回-1
     */
    private int judgeUrl(String absolutelyUrl, String... absolutelyUrlList) {

        int firstMatches = -1;
        for (String url : absolutelyUrlList) {

            // This is a plain substring test over the whole URL, including the host and query, so
            // a query value containing "getWxPayInfo" also matches.
            firstMatches = absolutelyUrl.indexOf(url);
            if (firstMatches != -1) {
                return firstMatches;
            }
        }

        // This is reached only when nothing matched, so the value is -1; an empty list also gives
        // -1.
        return firstMatches;
    }
}
