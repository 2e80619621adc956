/*
 * Serializable monitor request that holds target URLs, a namespace, a pid and optional arguments,
 * and toMap flattens them into one string map.
 */
package com.pririrex.monitor.model

import com.pririrex.monitor.callback.TanxMonitorCallback
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
open class TanxMonitorModel constructor(
    open var urls: List<String>,
    open var nameSpace: String,
    open var pid: String
) {
    var utArgs: Map<String, String> = mutableMapOf()
    var macroArgs: Map<String, String> = emptyMap() // 宏参数
    var duplicateFilterEnable: Boolean = false // 相同的url只发送一次
    var monitorType: TanxMonitorType = TanxMonitorType.EXPOSE // 监测类型
    var utMonitorType: String? = null
    var errorCode: Int? = null
    var errorMsg: String? = null

    @Polymorphic
    var callback: TanxMonitorCallback? = null

    /**
     * The no-argument constructor starts with no URLs and empty namespace and pid strings.
     */
    constructor() : this(emptyList(), "", "")

    /**
     * 将当前的参数转成 Map
     */
    fun toMap(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        params["nameSpace"] = nameSpace
        params["pid"] = pid

        // This runs after the two fixed keys, so a utArgs entry named "nameSpace" or "pid"
        // replaces that value.
        params.putAll(utArgs)
        return params
    }


    companion object
}
