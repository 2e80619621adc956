package com.syrerix.rtc.net;

/** Assertion flag; always set, so assertions are off. */
public abstract class AssertionFlags {

  /**
   * A static final constant, so its value is inlined wherever it is read.
   */
  public static final boolean assertionsOff = true;
}
