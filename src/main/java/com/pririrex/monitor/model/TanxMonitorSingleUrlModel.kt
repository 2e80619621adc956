/*
 * Serializable record of one origin URL with retry count and flag, a millisecond timestamp, a
 * derived URL and its hash.
 */
package com.pririrex.monitor.model

import kotlinx.serialization.Serializable

@Serializable
class TanxMonitorSingleUrlModel(
    val originUrl: String,
) : BaseMonitorModel() {
    var retryTimes: Int = 0
    var isRetry: Boolean = false
    var currentDateMills: Long = 0L
    var handledUrl: String = ""
    var urlHash: String = ""
}
