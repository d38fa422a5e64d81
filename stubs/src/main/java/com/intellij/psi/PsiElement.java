// Stands in for the host IDE's API: an element of a parsed file; no parser here.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();
}
