/*
 * Receives FCM pushes and token refreshes and forwards them, with the application context, to
 * MessageHandler and Registrar, catching and logging any exception so none escapes the service
 * callback.
 */
package com.quaranor.sdk.vendor.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.MessageHandler
import com.quaranor.sdk.internal.Registrar

/**
 * FCM 服务：消息转交 MessageHandler，token 刷新转交 Registrar。
 */
class QuaraNorFirebaseService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        runCatching { MessageHandler.handle(applicationContext, message.data) }
            .onFailure { Logger.w("onMessageReceived handling failed", it) }
    }

    override fun onNewToken(token: String) {
        // The "FCM" tag is the same string that FcmVendorAdapter uses as its channelType.
        runCatching { Registrar.onNewToken(applicationContext, "FCM", token) }
            .onFailure { Logger.w("onNewToken handling failed", it) }
    }
}
