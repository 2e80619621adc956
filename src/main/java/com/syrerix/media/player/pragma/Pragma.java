/*
 * Holds one compile-time boolean constant, ENABLE_VERBOSE, set to true.
 */
package com.syrerix.media.player.pragma;

public class Pragma
{
    public static final boolean ENABLE_VERBOSE = true;
}
