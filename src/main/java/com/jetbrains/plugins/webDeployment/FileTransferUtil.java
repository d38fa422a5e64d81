/*
 * Reads a file object's whole content into a byte array in 8 KB chunks. The optional progress
 * indicator is checked for cancellation between chunks.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileTransferUtil {
  private FileTransferUtil() {
  }

  /** Reads the whole file, stopping when the indicator is cancelled. */
  public static byte[] getContent(@NotNull FileObject file, @Nullable ProgressIndicator indicator) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    // try-with-resources closes the stream even when reading fails or is cancelled.
    try (InputStream in = file.getContent().getInputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        if (indicator != null) {
          // checkCanceled throws once the user cancels, ending the read before the next chunk is
          // written.
          indicator.checkCanceled();
        }
        result.write(buffer, 0, read);
      }
    }
    return result.toByteArray();
  }
}
