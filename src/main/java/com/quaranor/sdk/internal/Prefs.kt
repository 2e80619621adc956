/*
 * Keeps the SDK's persistent state in one private SharedPreferences file. This covers
 * configuration, cid and token data, permission state, a pending click, a dedup list and a
 * notification id counter. get hands out one process-wide instance built from the application
 * context. Every write uses apply, which updates memory at once and reaches disk asynchronously,
 * so a read right after a write in this process sees the new value.
 */
package com.quaranor.sdk.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * 统一的本地缓存入口（SharedPreferences 封装）。
 */
internal class Prefs private constructor(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var cid: String?
        get() = sp.getString(KEY_CID, null)
        set(value) { sp.edit().putString(KEY_CID, value).apply() }

    var sdkKey: String?
        get() = sp.getString(KEY_SDK_KEY, null)
        set(value) { sp.edit().putString(KEY_SDK_KEY, value).apply() }

    var serverUrl: String?
        get() = sp.getString(KEY_SERVER_URL, null)
        set(value) { sp.edit().putString(KEY_SERVER_URL, value).apply() }

    var lastToken: String?
        get() = sp.getString(KEY_LAST_TOKEN, null)
        set(value) { sp.edit().putString(KEY_LAST_TOKEN, value).apply() }

    var lastChannel: String?
        get() = sp.getString(KEY_LAST_CHANNEL, null)
        set(value) { sp.edit().putString(KEY_LAST_CHANNEL, value).apply() }

    var permissionRequested: Boolean
        get() = sp.getBoolean(KEY_PERMISSION_REQUESTED, false)
        set(value) { sp.edit().putBoolean(KEY_PERMISSION_REQUESTED, value).apply() }

    /** 最近一次已知通知权限状态；未知时为 null。 */
    var notifPermissionSnapshot: Boolean?
        get() = when (sp.getInt(KEY_NOTIF_PERMISSION, -1)) {
            // Stored as an int because SharedPreferences has no nullable boolean; -1, which is
            // also the default when the key is absent, means unknown.
            1 -> true
            0 -> false
            else -> null
        }
        set(value) {
            // Writing null stores -1 rather than removing the key; any stored int other than 0 or
            // 1 also reads back as null.
            sp.edit().putInt(
                KEY_NOTIF_PERMISSION,
                when (value) { true -> 1; false -> 0; null -> -1 }
            ).apply()
        }

    /**
     * Both fields go through one editor so they are applied together; a later call overwrites an
     * earlier click that was not yet consumed.
     */
    fun putPendingClick(targetPage: String, paramsJson: String) {
        sp.edit()
            .putString(KEY_PENDING_CLICK_PAGE, targetPage)
            .putString(KEY_PENDING_CLICK_PARAMS, paramsJson)
            .apply()
    }

    /** 读取并清空点击记录。 */
    fun consumePendingClick(): Pair<String, String>? {
        // Only the page key decides whether a click is pending; missing params fall back to "{}".
        val page = sp.getString(KEY_PENDING_CLICK_PAGE, null) ?: return null
        val params = sp.getString(KEY_PENDING_CLICK_PARAMS, "{}") ?: "{}"
        // Both keys are cleared before returning, so each click is handed out once, and a second
        // call in this process already sees them gone.
        sp.edit()
            .remove(KEY_PENDING_CLICK_PAGE)
            .remove(KEY_PENDING_CLICK_PARAMS)
            .apply()
        return page to params
    }

    /** 去重用的 id 列表（JSON）。 */
    fun getDedupJson(): String? = sp.getString(KEY_DEDUP_IDS, null)
    /**
     * The JSON format belongs to the caller and is stored as is; passing null removes the entry.
     */
    fun setDedupJson(json: String?) { sp.edit().putString(KEY_DEDUP_IDS, json).apply() }

    @Synchronized
    fun nextNotificationId(): Int {
        // Worked example: stored 99 gives (99 + 1) % 100 = 0, so the call returns NOTIF_ID_BASE +
        // 0 right after NOTIF_ID_BASE + 99. The first ever call returns NOTIF_ID_BASE + 1.
        val next = (sp.getInt(KEY_NOTIF_SEQ, 0) + 1) % NOTIF_ID_WINDOW
        sp.edit().putInt(KEY_NOTIF_SEQ, next).apply()
        // 落在固定号段 [NOTIF_ID_BASE, NOTIF_ID_BASE + NOTIF_ID_WINDOW) 内循环。
        return NOTIF_ID_BASE + next
    }

    companion object {
        private const val FILE = "quaranor_sdk"

        private const val KEY_CID = "cid"
        private const val KEY_SDK_KEY = "sdk_key"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_TOKEN = "last_token"
        private const val KEY_LAST_CHANNEL = "last_channel"
        private const val KEY_PERMISSION_REQUESTED = "permission_requested"
        private const val KEY_NOTIF_PERMISSION = "notif_permission"
        private const val KEY_PENDING_CLICK_PAGE = "pending_click_page"
        private const val KEY_PENDING_CLICK_PARAMS = "pending_click_params"
        private const val KEY_DEDUP_IDS = "dedup_ids"
        private const val KEY_NOTIF_SEQ = "notif_seq"

        private const val NOTIF_ID_BASE = 690000 // quaranor 段
        private const val NOTIF_ID_WINDOW = 100

        @Volatile private var instance: Prefs? = null

        fun get(context: Context): Prefs {
            // Double-checked locking: @Volatile makes a published instance visible to other
            // threads, and the second null check inside synchronized stops two threads from each
            // building one. Keeping the application context avoids holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: Prefs(context.applicationContext).also { instance = it }
            }
        }
    }
}
