/*
 * Holds a single static method that takes nothing and does nothing.
 */
package com.syrerix.common.util;

public abstract class NoOpTaskHelper {
    public static void doNothing() {
    }
}
