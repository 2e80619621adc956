package com.welnolor.sdk;

/**
 * Declares no members, and abstract prevents direct instantiation of this type.
 */
public abstract class AdTrackingBase {}
