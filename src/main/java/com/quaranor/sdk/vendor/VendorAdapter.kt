package com.quaranor.sdk.vendor

import android.content.Context

/**
 * 厂商通道接口。
 *
 * 宿主未集成对应厂商 SDK 或设备不支持时 [isAvailable] 返回 false，
 * 渠道选择自动降级到下一渠道。
 *
 * Token 获取以回调返回结果，见 [fetchToken]。
 */
interface VendorAdapter {

    /** 渠道标识 */
    val channelType: String

    /** 该渠道在当前设备上是否可用 */
    fun isAvailable(context: Context): Boolean

    /**
     * 异步获取推送 Token，结果回调。
     * 回调中 token 为 null 表示获取失败。
     */
    fun fetchToken(context: Context, callback: (token: String?) -> Unit)

    /**
     * 是否要求在主线程完成 init，默认 false。
     */
    val requiresMainThreadInit: Boolean get() = false

    /**
     * 主线程预初始化入口，默认空实现，由 [RomDetector.preInitMatchedAdapterOnMain] 调用。
     */
    fun preInitOnMain(context: Context) {}
}
