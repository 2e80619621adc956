/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.syrerix.rtc.net;

public interface ServerStateCallback {
}
