// Stands in for the host IDE's API: a style sheet file.
package com.intellij.psi.css;

import com.intellij.psi.PsiFile;

public interface StylesheetFile extends PsiFile {
  CssStylesheet getStylesheet();
}
