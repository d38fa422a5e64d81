// Stands in for the host IDE's API: scratch files live under the scratches folder (system property host.scratches).
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

public final class ScratchUtil {
  private ScratchUtil() {
  }

  public static Path getScratchesRoot() {
    return Path.of(System.getProperty("host.scratches", System.getProperty("user.home") + "/.nodejs-host/scratches")).toAbsolutePath();
  }

  public static boolean isScratch(VirtualFile file) {
    return file != null && file.toNioPath().startsWith(getScratchesRoot());
  }
}
