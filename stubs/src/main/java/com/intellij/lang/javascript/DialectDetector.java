// Stands in for the host IDE's API: the JavaScript dialect of a file: from its file type, at the host's default language level (ECMAScript 6 and later).
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Set;

public final class DialectDetector {
  public static final Set<FileType> JAVASCRIPT_FILE_TYPES = Set.of(JavaScriptFileType.INSTANCE);

  private DialectDetector() {
  }

  public static boolean isJavaScript(PsiElement element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    return file != null && JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  public static boolean isES6(PsiElement element) {
    return isJavaScript(element);
  }

  public static DialectOptionHolder dialectOfFile(PsiFile file) {
    // Null for TypeScript; the host returns its dialect.
    return isJavaScript(file) ? DialectOptionHolder.ECMA_6 : null;
  }
}
