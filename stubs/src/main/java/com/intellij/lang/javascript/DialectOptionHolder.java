// Stands in for the host IDE's API: a JavaScript dialect.
package com.intellij.lang.javascript;

public final class DialectOptionHolder {
  public static final DialectOptionHolder JS_1_5 = new DialectOptionHolder(false);
  public static final DialectOptionHolder ECMA_6 = new DialectOptionHolder(true);
  public static final DialectOptionHolder JSX = new DialectOptionHolder(true);

  public final boolean isECMA6;

  private DialectOptionHolder(boolean ecma6) {
    isECMA6 = ecma6;
  }
}
