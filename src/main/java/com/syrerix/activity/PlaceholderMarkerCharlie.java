/*
 * An empty final class that holds no state and declares no methods.
 */
package com.syrerix.activity;

public final class PlaceholderMarkerCharlie {}
