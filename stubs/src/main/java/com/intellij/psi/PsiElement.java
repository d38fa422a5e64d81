// Stands in for the host IDE's API: an element of a file's syntax tree (here only whole files exist).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  Language getLanguage();
}
