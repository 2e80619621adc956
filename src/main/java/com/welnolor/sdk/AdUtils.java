package com.welnolor.sdk;

/**
 * Has no members, and abstract keeps it from being instantiated directly.
 */
public abstract class AdUtils {}
