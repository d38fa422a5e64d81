// Stands in for the host IDE's API: stream helpers.
package com.intellij.openapi.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static int copyStreamContent(InputStream inputStream, OutputStream outputStream) throws IOException {
    return (int)inputStream.transferTo(outputStream);
  }
}
