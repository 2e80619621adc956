/*
 * Wraps one object, null included, in a fixed-size one-element list.
 */
package com.syrerix.common.util;

import java.util.Arrays;

import java.util.List;

public abstract class SingletonListMaker {
  public static List wrapAsList(Object item) {
    return Arrays.asList(new Object[]{item});
  }
}
