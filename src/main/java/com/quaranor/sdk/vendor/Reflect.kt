/*
 * Routes reflection through helpers that turn a failure into a null result plus a warning log
 * instead of an exception. call and callStatic look up a public method by name and parameter types
 * and invoke it. classOrNull and exists check whether a class loads. proxy builds a
 * java.lang.reflect.Proxy for an interface found by name, answers hashCode, equals and toString
 * itself, and passes every other method to a Kotlin handler, substituting defaultReturn when the
 * handler yields null or throws.
 */
package com.quaranor.sdk.vendor

import com.quaranor.sdk.internal.Logger
import java.lang.reflect.Proxy

/**
 * 反射辅助。
 *
 * 统一收口反射调用，失败返回 null 而不抛出异常。
 */
object Reflect {

    /**
     * 类型感知的“零安全默认返回值”。
     * 基本类型方法若直接返回 null，调用侧会在 unbox 时触发 NPE，
     * 因此必须按 Java 原始类型映射为安全的默认值。
     */
    private fun defaultReturn(type: Class<*>): Any? = when (type) {
        // Only Java primitive classes are matched, so a method declared to return boxed
        // java.lang.Boolean falls through to else and still gets null; void must map to null.
        Void.TYPE -> null
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Double::class.javaPrimitiveType -> 0.0
        Float::class.javaPrimitiveType -> 0f
        Short::class.javaPrimitiveType -> 0.toShort()
        Byte::class.javaPrimitiveType -> 0.toByte()
        Char::class.javaPrimitiveType -> '\u0000'
        else -> null
    }

    /** 反射调用实例方法。任何失败返回 null。 */
    fun call(target: Any, method: String, argTypes: Array<Class<*>> = emptyArray(), args: Array<Any?> = emptyArray()): Any? {
        return try {
            // getMethod sees only public methods, inherited ones included, and argTypes must equal
            // the declared parameter types exactly; a subtype does not match.
            val m = target.javaClass.getMethod(method, *argTypes)
            m.invoke(target, *args)
        } catch (e: Throwable) {
            Logger.w("reflect ${target.javaClass.simpleName}#$method failed: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /** 反射调用静态方法。 */
    fun callStatic(className: String, method: String, argTypes: Array<Class<*>> = emptyArray(), args: Array<Any?> = emptyArray()): Any? {
        return try {
            val cls = Class.forName(className)
            val m = cls.getMethod(method, *argTypes)
            m.invoke(null, *args)
        } catch (e: Throwable) {
            Logger.w("reflect static $className#$method failed: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /** 按名加载 Class，不存在返回 null（用于可用性探测）。 */
    fun classOrNull(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (_: Throwable) {
        null
    }

    fun exists(name: String): Boolean = classOrNull(name) != null

    /**
     * 为按名查找的接口创建 [java.lang.reflect.Proxy] 实现。
     *
     * 接口类不存在或创建失败时返回 null 而不抛异常，仅打日志。
     *
     * @param interfaceName 接口全限定名
     * @param handler 在返回的代理方法被调用时回调（hashCode / equals / toString 除外），参数为方法名与实参。
     *   返回值将作为该方法的实际返回值；返回 null 或抛出异常时按返回类型给出默认值，异常仅打日志。
     */
    fun proxy(
        interfaceName: String,
        handler: (methodName: String, args: Array<Any?>) -> Any?,
    ): Any? {
        val cls = classOrNull(interfaceName) ?: run {
            Logger.w("interface not found: $interfaceName")
            return null
        }
        val loader = cls.classLoader
        return try {
            Proxy.newProxyInstance(loader, arrayOf(cls)) { proxy, method, args ->
                val safeArgs = args ?: emptyArray()
                // args is null for no-parameter methods, hence safeArgs; equals and hashCode are
                // both identity-based, so they stay consistent with each other without involving
                // the handler.
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === safeArgs.getOrNull(0)
                    "toString" -> "QuaraNorProxy(${cls.simpleName})"
                    else -> runCatching { handler(method.name, safeArgs) }
                        .onFailure { Logger.w("proxy handler failed for ${method.name}", it) }
                        .getOrNull()
                        ?: defaultReturn(method.returnType)
                }
            }
        } catch (e: Throwable) {
            Logger.w("create proxy for $interfaceName failed", e)
            null
        }
    }
}
