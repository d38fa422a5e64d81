// Stands in for the host IDE's API: the documents open in editors; there are no editors here, so there is nothing to commit.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public final class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  public static PsiDocumentManager getInstance(Project project) {
    return INSTANCE;
  }

  public void commitAllDocuments() {
  }
}
