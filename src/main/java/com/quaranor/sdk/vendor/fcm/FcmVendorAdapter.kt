/*
 * Checks Play services availability and fetches the FCM registration token, answering the callback
 * with either the token or null.
 */
package com.quaranor.sdk.vendor.fcm

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.vendor.VendorAdapter

/** Google FCM 通道适配（直接依赖 firebase-messaging，无需反射）。 */
internal class FcmVendorAdapter : VendorAdapter {
    override val channelType: String = "FCM"

    /**
     * Only a SUCCESS status gives true; any other status code, or an exception from the check,
     * gives false.
     */
    override fun isAvailable(context: Context): Boolean = try {
        GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        Logger.w("GMS availability check failed", e)
        false
    }

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        try {
            // The listeners answer later, off this call stack; a failed task is logged and
            // reported as null.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { callback(it) }
                .addOnFailureListener { e ->
                    Logger.w("fcm token fetch failed", e)
                    callback(null)
                }
        } catch (e: IllegalStateException) {
            // FirebaseApp 未初始化：宿主未正确接入 google-services 插件
            Logger.w("FirebaseApp not initialized, check google-services setup", e)
            // This null is delivered synchronously, before fetchToken returns.
            callback(null)
        }
    }
}
