package com.quaranor.sdk

/**
 * Callbacks delivered by [PushManager] on the main thread.
 */
public interface PushEventListener {

    /**
     * Fired when a client id is available: after a successful registration, and
     * again on each initialize if one is already stored.
     */
    public fun onReceiveClientId(cid: String)

    /**
     * Fired when the user taps a notification. [targetPage] is the raw deep-link
     * carried in the payload (e.g. `app://order/detail`). [params] are the
     * parsed key/value bag from the payload.
     */
    public fun onNotificationClicked(targetPage: String, params: Map<String, Any?>)

    /**
     * Raw-JSON-carrying variant of [onNotificationClicked]. The SDK always dispatches
     * here, passing the parsed [params] together with the original params JSON string
     * as [payloadJson].
     *
     * Default implementation forwards to [onNotificationClicked] with the same [params],
     * so listeners that only override the Map variant keep working.
     */
    public fun onNotificationClicked(
        targetPage: String,
        params: Map<String, Any?>,
        payloadJson: String,
    ) {
        // The SDK only calls the three-argument variant. A listener that overrides it without
        // calling super never receives the two-argument callback.
        onNotificationClicked(targetPage, params)
    }
}
