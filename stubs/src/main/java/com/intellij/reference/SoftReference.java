// Stands in for the host IDE's API: reads a reference that may be null.
package com.intellij.reference;

import java.lang.ref.Reference;

public final class SoftReference {
  private SoftReference() {
  }

  public static <T> T dereference(Reference<T> reference) {
    return reference == null ? null : reference.get();
  }
}
