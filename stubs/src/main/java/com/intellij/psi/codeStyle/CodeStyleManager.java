// Stands in for the host IDE's API: the formatter; there is none here, so a text keeps its layout.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class CodeStyleManager {
  protected CodeStyleManager(Project project) {
  }

  public static CodeStyleManager getInstance(Project project) {
    return project.getService(CodeStyleManager.class);
  }

  public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
    return element;
  }
}
