/*
 * Probes for optional classes with Class.forName, which also runs the class's static initializer.
 * Any Throwable, such as ClassNotFoundException or NoClassDefFoundError, becomes false instead of
 * a crash.
 */
package com.welnolor.sdk.util;

import java.lang.reflect.Method;

/**
 * Checks for classes and methods of the ad networks, which an app may leave out.
 */
public class ClassUtils {
    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isClassAvailable(String className) {
        return hasClass(className);
    }

    /**
     * Matches by name only among public methods, inherited ones included, so any overload counts.
     */
    public static boolean hasMethod(String className, String methodName) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
