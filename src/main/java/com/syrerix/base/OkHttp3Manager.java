/*
 * Wraps one shared OkHttpClient in a singleton that runs asynchronous GETs, file downloads and
 * multipart uploads and reports results through OnHttpCallback. Each call takes a caller-chosen
 * integer code that is handed back unchanged in every callback, so one listener can tell requests
 * apart. Every request passes through DynamicBaseUrlInterceptor, and callbacks run on OkHttp's
 * dispatcher threads, not the main thread. The onSuccess payload type differs per method: a
 * JSONObject, a CommonBean, a File or a String.
 */
package com.syrerix.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syrerix.bean.CommonBean;
import com.syrerix.common.util.LogUtil;
import com.syrerix.v720.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class OkHttp3Manager {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile OkHttp3Manager mClient;
    public static final MediaType FORM_CONTENT_TYPE = MediaType.get("application/json; charset=utf-8");
    private static String TAG = OkHttp3Manager.class.getSimpleName();
    private final OkHttpClient client;
    private Handler mHandler = null;

    /**
     * Default base URL used when a GET is given an empty URL, and the prefix of the upload
     * endpoint.
     */
    private static final String SERVER_IP = "https://api-server.example/";

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from building two clients.
     */
    public static OkHttp3Manager getInstance() {
        if (mClient == null) {
            synchronized (OkHttp3Manager.class) {
                if (mClient == null) {
                    mClient = new OkHttp3Manager();
                }
            }
        }
        return mClient;
    }

    private OkHttp3Manager() {
        mHandler = new Handler(Looper.getMainLooper());
        // One client is shared by all calls, with a 10 s connect timeout and 60 s write and read
        // timeouts.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .addInterceptor(new DynamicBaseUrlInterceptor())
                .build();
    }

    /**
     * Sends a GET with fixed Host, Origin and Referer headers and parses the body as a JSON
     * object, which is passed to onSuccess. Query pairs are appended from the map in its iteration
     * order, each as key=value using toString.
     */
    public void GETIp(String url, Map<String, Object> map, String token, int code, final OnHttpCallback listener) {
        if (TextUtils.isEmpty(url)) {
            url = SERVER_IP;
        }
        if (map != null && !map.isEmpty()) {
            url = url + "?";
            StringBuilder sb = new StringBuilder(url);
            for (Map.Entry entry : map.entrySet()) {
                if (sb.length() > url.length()) {
                    sb.append("&");
                }
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }
            url = sb.toString();
        }
        // Exceptions from building the request, such as a malformed URL, are swallowed here, so
        // the listener gets no callback at all in that case.
        try {
            Request request = new Request.Builder()
                    .addHeader("Host", "demo.ip-api.com")
                    .addHeader("Origin", "https://ip-api.com")
                    .addHeader("Referer", "https://ip-api.com")
                    .url(url)
                    .get().build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(code, "request failure：" + e.getMessage());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A 2xx body that is not a JSON object reports "Service error"; a non-2xx
                    // response is closed and reported as "request failure".
                    if (response.isSuccessful()) {
                        String responseStr = null;
                        try {
                            responseStr = response.body().string();
                            JSONObject object = new JSONObject(responseStr);

                            if (listener != null)
                                listener.onSuccess(code, object);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null)
                                listener.onError(code, "Service error");
                        }

                    } else {
                        response.close();
                        if (listener != null)
                            listener.onError(code, "request failure");
                    }


                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Like GETIp, but sends the token as the Authorization header and hands the raw body string to
     * onSuccess inside a CommonBean, without parsing it.
     */
    public void GET(final String urls, Map<String, Object> map, String token, int code, final OnHttpCallback listener) {
        String url = urls;
        if (TextUtils.isEmpty(url)) {
            url = SERVER_IP;
        }
        // The length recorded just after "?" tells the loop whether a pair has been written yet,
        // so "&" goes before every pair except the first.
        if (map != null && !map.isEmpty()) {
            url = url + "?";
            int base = url.length();
            for (Map.Entry entry : map.entrySet()) {
                if (url.length() > base) {
                    url = url + "&";
                }
                url = url + entry.getKey();
                url = url + "=" + entry.getValue();
            }
        }
        Request request = new Request.Builder().header("Authorization", token).url(url).get().build();
        // Effectively final copy so the anonymous callback can read the complete URL for logging
        // and for the isOnline check.
        String finalUrl = url;
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onError(code, "request failure：" + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                if (response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        LogUtil.i("X_V720_TAG_http", finalUrl);
                        LogUtil.i("X_V720_TAG_http", "result:" + responseStr);
                        if (listener != null) {
                            CommonBean bean = new CommonBean();
                            // For api/isOnline requests, the value parsed from the URL is carried
                            // in the bean's message and also replaces the error text on both error
                            // paths, so the caller can tell which query a result belongs to.
                            if (finalUrl.contains("api/isOnline")) {
                                bean.setMessage(getDevCode(finalUrl));
                            }
                            bean.setData(responseStr);
                            listener.onSuccess(code, bean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            String msg = "Service error";
                            if (finalUrl.contains("api/isOnline")) {
                                msg = getDevCode(finalUrl);
                            }
                            listener.onError(code, msg);
                        }
                    }
                } else {
                    response.close();
                    if (listener != null) {
                        String msg = "request failure";
                        if (finalUrl.contains("api/isOnline")) {
                            msg = getDevCode(finalUrl);
                        }
                        listener.onError(code, msg);
                    }
                }
            }
        });
    }

    private String getDevCode(String url) {

        try {
            String[] split = url.split("=");
            if (split.length == 2) {
                return split[1];
            }
        } catch (Exception ignored) {

        }
        return "";
    }


    /**
     * 下载文件
     *
     * @param url            下载连接
     * @param fileDirectory  下载后存放的粗略地址
     * @param fileName       文件名
     */
    public void download(final String url, final int code, final String fileDirectory, final String fileName, final OnHttpCallback onHttpCallback) {
        // An exception thrown while building the request, such as one for a malformed url, reaches
        // the caller directly rather than the callback.
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                if (onHttpCallback != null)
                    onHttpCallback.onError(code, "error:" + e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream inputStream = null;
                    byte[] bytes = new byte[2048];
                    int len = 0;
                    FileOutputStream fileOutputStream = null;
                    try {

                        // Creates the directory chain if it is missing; an existing file with the
                        // same name there is overwritten by the FileOutputStream below.
                        File file = new File(fileDirectory);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File file_f = new File(file, fileName);

                        inputStream = response.body().byteStream();
                        // contentLength is -1 when the server sends no length, which is why
                        // progress is reported only while the total is positive.
                        long fileAllSize = response.body().contentLength();
                        fileOutputStream = new FileOutputStream(file_f);
                        long fileCurrentSize = 0;
                        while ((len = inputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, len);
                            fileCurrentSize += len;
                            // Example: 1024 bytes read of 4096 gives 1024 / 4096 * 100 = 25; the
                            // float cast prevents integer division from truncating to 0.
                            int progress = (int) ((float) fileCurrentSize * 1.0f / fileAllSize * 100);
                            if (onHttpCallback != null && fileAllSize > 0)
                                onHttpCallback.onProgress(progress);
                        }
                        // onSuccess receives the written File only after the loop reaches end of
                        // stream; a read or write exception before that is reported through
                        // onError instead.
                        fileOutputStream.flush();

                        if (onHttpCallback != null)
                            onHttpCallback.onSuccess(code, file_f);
                    } catch (Exception e) {
                        if (onHttpCallback != null)
                            onHttpCallback.onError(code, "error:" + e.getMessage());
                    } finally {
                        // Both streams are closed in finally, so the response body and the file
                        // handle are released on success and on failure alike.
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                    return;
                }
                // Non-2xx responses are closed and reported with their HTTP status code, e.g.
                // "error:404".
                response.close();
                if (onHttpCallback != null)
                    onHttpCallback.onError(code, "error:" + response.code());
            }
        });
    }

    /**
     * 上传图片
     *
     * @param onHttpCallback 回调
     */
    public void uploadMedia(final Context context, final int code, final String token, final File file, final OnHttpCallback onHttpCallback) {
        // A null file reports "file is empty" at once and sends no request.
        if (file == null) {
            if (onHttpCallback != null)
                onHttpCallback.onError(code, "file is empty");
            return;
        }
        Log.e(TAG, "上传图片路径：" + file.getPath() + "上传图片大小：" + file.length());
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The file goes as a single multipart form part named "file", with its own file name, to
        // the fixed upload path under SERVER_IP, with the token as Authorization.
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        builder.addFormDataPart("file", file.getName(), fileBody);
        final MultipartBody body = builder.build();
        Request request = new Request.Builder().header("Authorization", token).url(SERVER_IP + "app/api/DFSFdfsFile/uploadFile")
                .post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (onHttpCallback != null)
                    onHttpCallback.onError(code, "server error：" + e.getMessage());

                deleteCacheFile(file);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the status is checked, which consumes and closes it on
                // every path.
                String responseStr = response.body().string();

                if (response.isSuccessful()) {
                    try {
                        JSONObject object = new JSONObject(responseStr);
                        // The JSON envelope's own code decides the outcome: any value other than
                        // 200 reports its message field, while 200 turns the data field into a
                        // String for onSuccess. A missing field or a non-JSON body lands in the
                        // catch and reports the localised saveErr text.
                        int codex = object.getInt("code");
                        if (codex != 200) {
                            if (onHttpCallback != null)
                                onHttpCallback.onError(code, object.getString("message"));
                        } else {
                            responseStr = object.get("data") + "";
                            if (onHttpCallback != null)
                                onHttpCallback.onSuccess(code, responseStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (onHttpCallback != null)
                            onHttpCallback.onError(code, context.getString(R.string.saveErr));
                    }

                } else {
                    if (onHttpCallback != null)
                        onHttpCallback.onError(code, context.getString(R.string.saveErr));
                }
                // Runs after every response, and the failure path calls it too, so the cached copy
                // is removed whether or not the upload succeeded.
                deleteCacheFile(file);
            }
        });
    }

    /**
     * Deletes the file only when its path contains "/cache", leaving files elsewhere in place, and
     * logs the result of the delete.
     */
    private void deleteCacheFile(File file) {
        if (file != null) {
            try {
                if (file.getPath().contains("/cache")) {
                    Log.e(TAG, "删除文件：" + file.delete());
                } else {
                    Log.e(TAG, "上传文件不需要删除");
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Result listener shared by every request method; T is that method's success payload, and only
     * download calls onProgress.
     */
    public interface OnHttpCallback<T> {
        void onError(int code, String msg);

        void onSuccess(int code, T t);

        void onProgress(int progress);
    }
}
