/*
 * Holds a user tracker with mutable flags, an untyped payload and a status code.
 */
package com.pririrex.monitor.model

import com.pririrex.monitor.tracker.UserTracker

class MonitorState(val userTracker: UserTracker) {
    var reported = false
    var enabled = true
    val retryCount: Int = 3
    var paused = false
    var payload: Any? = null
    var statusCode: Int = 9004
}
