package com.syrerix.common.util;

/**
 * A class that doesn't do anything.
 */
public final class EmptyMarkerAlpha {
}
