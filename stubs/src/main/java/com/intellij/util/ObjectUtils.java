// Stands in for the host IDE's API: object helpers.
package com.intellij.util;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static <T> T tryCast(Object object, Class<T> aClass) {
    return aClass.isInstance(object) ? aClass.cast(object) : null;
  }

  public static <T> T notNull(T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }
}
