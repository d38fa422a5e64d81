// Stands in for the host IDE's API: package.json helpers.
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.openapi.vfs.VirtualFile;

public final class PackageJsonUtil {
  private PackageJsonUtil() {
  }

  /** The package.json in the folder of the file (or the folder itself) or the nearest folder above it. */
  public static VirtualFile findUpPackageJson(VirtualFile fileOrDir) {
    for (VirtualFile folder = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent(); folder != null; folder = folder.getParent()) {
      VirtualFile packageJson = folder.findChild("package.json");
      if (packageJson != null && !packageJson.isDirectory()) {
        return packageJson;
      }
    }
    return null;
  }
}
