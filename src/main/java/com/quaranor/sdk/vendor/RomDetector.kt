/*
 * Picks a push channel for the device. detectRom folds Build.MANUFACTURER and Build.BRAND into one
 * lowercase string and maps it by substring to a ROM constant, adapterFor turns that constant into
 * a new adapter, and selectAdapter returns the first adapter whose availability check passes, in
 * the order own ROM, FCM, then the other vendors. Availability checks and pre-init calls run
 * inside runCatching, so a throwing adapter is logged and treated as unavailable. Each public
 * entry builds fresh adapter instances and keeps no state between calls.
 */
package com.quaranor.sdk.vendor

import android.content.Context
import android.os.Build
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.vendor.fcm.FcmVendorAdapter
import com.quaranor.sdk.vendor.honor.HonorVendorAdapter
import com.quaranor.sdk.vendor.huawei.HuaweiVendorAdapter
import com.quaranor.sdk.vendor.meizu.MeizuVendorAdapter
import com.quaranor.sdk.vendor.oppo.OppoVendorAdapter
import com.quaranor.sdk.vendor.vivo.VivoVendorAdapter
import com.quaranor.sdk.vendor.xiaomi.XiaomiVendorAdapter

/**
 * ROM 检测 + 渠道选择。
 *
 * 按 Build（Manufacturer/Brand）判定厂商 ROM，优先使用对应厂商通道；
 * 不可用时降级到 FCM，再尝试其他厂商通道。
 *
 * 任一厂商 isAvailable / preInitOnMain 抛异常，仅打日志不传播。用 runCatching 隔离。
 */
object RomDetector {

    /** ROM 类型常量 */
    const val ROM_HUAWEI = "HUAWEI"
    const val ROM_XIAOMI = "XIAOMI"
    const val ROM_OPPO = "OPPO"
    const val ROM_VIVO = "VIVO"
    const val ROM_HONOR = "HONOR"
    const val ROM_MEIZU = "MEIZU"
    const val ROM_OTHER = "OTHER"

    fun detectRom(): String {
        val m = (Build.MANUFACTURER ?: "").lowercase()
        val b = (Build.BRAND ?: "").lowercase()
        // Joining both fields lets either one match; for manufacturer "HUAWEI" and brand "HONOR"
        // the string is "huawei/honor".
        val rom = "$m/$b"
        return when {
            // Branch order settles overlaps: "huawei/honor" hits this branch first and yields
            // ROM_HUAWEI, not ROM_HONOR.
            rom.contains("huawei") -> ROM_HUAWEI
            rom.contains("honor") -> ROM_HONOR
            rom.contains("xiaomi") || rom.contains("redmi") || rom.contains("poco") -> ROM_XIAOMI
            rom.contains("oppo") || rom.contains("oneplus") || rom.contains("realme") -> ROM_OPPO
            rom.contains("vivo") || rom.contains("iqoo") -> ROM_VIVO
            rom.contains("meizu") -> ROM_MEIZU
            else -> ROM_OTHER
        }
    }

    /** ROM枚举 -> 渠道枚举 一对一映射 */
    private fun adapterFor(rom: String): VendorAdapter? = when (rom) {
        ROM_HUAWEI -> HuaweiVendorAdapter()
        ROM_XIAOMI -> XiaomiVendorAdapter()
        ROM_OPPO -> OppoVendorAdapter()
        ROM_VIVO -> VivoVendorAdapter()
        ROM_HONOR -> HonorVendorAdapter()
        ROM_MEIZU -> MeizuVendorAdapter()
        else -> null
    }

    private fun available(adapter: VendorAdapter, context: Context): Boolean =
        runCatching { adapter.isAvailable(context) }
            .onFailure { Logger.w("check ${adapter.channelType} availability failed", it) }
            .getOrDefault(false)

    /**
     * 选择当前设备应使用的渠道（自动降级），全部不可用时返回 null。
     * 顺序：本品牌 ROM → FCM（fallback）→ 其他 ROM。
     */
    fun selectAdapter(context: Context): VendorAdapter? {
        val rom = detectRom()
        // 1) 本品牌 ROM adapter 优先
        val primary = adapterFor(rom)
        if (primary != null && available(primary, context)) {
            Logger.i("channel selected: ${primary.channelType} (rom=$rom)")
            return primary
        }
        // ROM_OTHER has no primary adapter, so it goes straight to FCM without this log.
        if (primary != null) Logger.d("vendor channel ${primary.channelType} unavailable, falling back")

        // 2) FCM 降级
        val fcm = FcmVendorAdapter()
        if (available(fcm, context)) {
            Logger.i("channel selected: FCM (rom=$rom)")
            return fcm
        }

        // 3) 其他 ROM（跳过自身）
        for (otherRom in listOf(ROM_HUAWEI, ROM_HONOR, ROM_XIAOMI, ROM_OPPO, ROM_VIVO, ROM_MEIZU)) {
            if (otherRom == rom) continue
            val a = adapterFor(otherRom) ?: continue
            if (available(a, context)) {
                Logger.i("channel selected: ${a.channelType} (fallback, rom=$rom)")
                return a
            }
        }
        Logger.w("no available push channel on this device (rom=$rom)")
        return null
    }

    /**
     * 仅探测 FCM 可用性，不创建或探测任何厂商适配器。
     */
    fun fcmAdapterIfAvailable(context: Context): VendorAdapter? {
        // Builds a new FCM adapter on each call and returns it only if isAvailable returned true
        // without throwing.
        val fcm = FcmVendorAdapter()
        return if (available(fcm, context)) fcm else null
    }

    /**
     * 仅对当前 ROM 命中的厂商适配器调用 [VendorAdapter.preInitOnMain]，
     * 不走 [selectAdapter] 的可用性择优与跨厂商降级链。未命中厂商 ROM 时不做任何调用。
     */
    fun preInitMatchedAdapterOnMain(context: Context) {
        // ROM_OTHER maps to no adapter, so no pre-init runs, not even for FCM; a failure inside
        // preInitOnMain is only logged.
        val adapter = adapterFor(detectRom()) ?: return
        runCatching { adapter.preInitOnMain(context) }
            .onFailure { Logger.w("preInit ${adapter.channelType} failed", it) }
    }
}
