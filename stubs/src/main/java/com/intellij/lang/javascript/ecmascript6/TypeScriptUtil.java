// Stands in for the host IDE's API: TypeScript file helpers.
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public final class TypeScriptUtil {
  public static final Set<FileType> TYPESCRIPT_FILE_TYPES = Set.of(TypeScriptFileType.INSTANCE);
  public static final String[] TYPESCRIPT_AND_JS_EXTENSIONS = {".ts", ".tsx", ".mts", ".cts", ".d.ts", ".js", ".jsx", ".mjs", ".cjs"};

  private TypeScriptUtil() {
  }

  /** A declaration file: name.d.ts, name.d.mts or name.d.cts. */
  public static boolean isDefinitionFile(VirtualFile file) {
    String name = file.getName();
    return name.endsWith(".d.ts") || name.endsWith(".d.mts") || name.endsWith(".d.cts");
  }
}
