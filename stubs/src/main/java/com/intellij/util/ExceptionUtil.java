// Stands in for the host IDE's API: the message of an exception, or of its causes when it has none.
package com.intellij.util;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static String getMessage(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t.getMessage() != null && !t.getMessage().isEmpty()) {
        return t.getMessage();
      }
    }
    return null;
  }
}
