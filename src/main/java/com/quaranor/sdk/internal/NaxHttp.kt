/*
 * Sends a JSON POST to a path under the stored server URL, with the stored SDK key in a custom
 * header, and returns the parsed JSON reply. Both values are read from Prefs on every call and
 * must be set before any request can go out. Any failure is logged and returned as null instead of
 * being thrown.
 */
package com.quaranor.sdk.internal

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 极简 HTTP 封装，基于 [HttpURLConnection]。
 *
 * 线程：调用方需要在后台线程调用。本类不会切线程。
 */
internal object NaxHttp {

    private const val HEADER_SDK_KEY = "QuaraNorSdkKey"
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 10_000

    /**
     * POST JSON。2xx 时返回响应体解析后的 [JSONObject]；未配置、HTTP 非 2xx 或出错时返回 null。
     */
    fun postJson(context: Context, path: String, body: JSONObject): JSONObject? {
        // Settings are re-read on each call, so a changed server URL or key applies to the next
        // request without restarting anything.
        val prefs = Prefs.get(context)
        val baseUrl = prefs.serverUrl
        if (baseUrl == null) {
            Logger.w("server url not configured, drop request $path")
            return null
        }
        val sdkKey = prefs.sdkKey
        if (sdkKey == null) {
            Logger.w("sdk key not configured, drop request $path")
            return null
        }

        // Building and opening the URL is caught separately because no connection exists yet to
        // disconnect; a malformed baseUrl + path lands here. The path is appended verbatim, so
        // exactly one of the two sides must supply the slash between them.
        val conn = try {
            (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty(HEADER_SDK_KEY, sdkKey)
            }
        } catch (e: Exception) {
            Logger.w("http $path failed", e); return null
        }

        return try {
            conn.outputStream.use { out ->
                out.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            val code = conn.responseCode
            // For non-2xx codes, HttpURLConnection's inputStream throws, so the error stream is
            // read instead to log the server's message; it may be null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // Only 2xx bodies are parsed. An empty or non-JSON 2xx body makes JSONObject throw,
            // and the catch below turns that into null.
            if (code !in 200..299) {
                Logger.w("http $path -> $code ${text ?: ""}")
                null
            } else text?.let { JSONObject(it) }
        } catch (e: Exception) {
            Logger.w("http $path failed", e)
            null
        } finally {
            // Runs on every outcome once the connection exists, releasing it whether the request
            // succeeded or failed.
            conn.disconnect()
        }
    }
}
