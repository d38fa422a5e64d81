// Stands in for the host IDE's API: charsets.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetToolkit {
  public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  private CharsetToolkit() {
  }
}
