/*
 * Marker type with no methods; SlsLogger implements it.
 */
package com.welnolor.sdk.adx.internal.log;

public interface LogSink {
}
