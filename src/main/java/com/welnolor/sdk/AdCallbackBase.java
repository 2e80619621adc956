/*
 * Declares an empty abstract class that has no members and no behavior.
 */
package com.welnolor.sdk;

public abstract class AdCallbackBase {}
