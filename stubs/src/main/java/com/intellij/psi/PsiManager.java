// Stands in for the host IDE's API: gives the parsed file of a virtual file; no parser here, so none.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  public PsiFile findFile(VirtualFile file) {
    return null;
  }
}
