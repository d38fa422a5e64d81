// Stands in for the host IDE's API: the host's bundled JavaScript core library (ECMAScript and DOM definitions), which is not here.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public final class JSCorePredefinedLibrariesProvider {
  private JSCorePredefinedLibrariesProvider() {
  }

  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    return Set.of();
  }
}
