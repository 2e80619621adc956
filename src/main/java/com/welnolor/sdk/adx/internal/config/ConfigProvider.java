/*
 * Empty interface; AdManager treats a null provider as having no config source.
 */
package com.welnolor.sdk.adx.internal.config;

public interface ConfigProvider {
}
