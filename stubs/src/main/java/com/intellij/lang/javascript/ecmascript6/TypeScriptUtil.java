// Stands in for the host IDE's API: TypeScript file helpers.
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.openapi.vfs.VirtualFile;

public final class TypeScriptUtil {
  private TypeScriptUtil() {
  }

  /** A declaration file: name.d.ts, name.d.mts or name.d.cts. */
  public static boolean isDefinitionFile(VirtualFile file) {
    String name = file.getName();
    return name.endsWith(".d.ts") || name.endsWith(".d.mts") || name.endsWith(".d.cts");
  }
}
