/*
 * Checked exception that carries an AdError code along with its message and cause.
 */
package com.welnolor.sdk.adx.internal.config;

public final class ConfigException extends Exception {
    public final int code;

    public ConfigException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }
}
