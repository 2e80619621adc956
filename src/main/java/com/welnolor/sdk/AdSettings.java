package com.welnolor.sdk;

/**
 * Has no fields or methods, and being abstract it is never instantiated.
 */
public abstract class AdSettings {}
