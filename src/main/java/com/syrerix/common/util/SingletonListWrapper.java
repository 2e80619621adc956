package com.syrerix.common.util;

import androidx.camera.core.n;

import java.util.List;

public abstract class SingletonListWrapper {
  public static List wrapAsList(Object item) {
    // The explicit one-element array holds item even when item is null or itself an array.
    return n.a(new Object[]{item});
  }
}
