// Stands in for the host IDE's API: the file elements of a project, with their file manager.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public final class PsiManagerEx {
  private final PsiManager myManager;

  private PsiManagerEx(PsiManager manager) {
    myManager = manager;
  }

  public static PsiManagerEx getInstanceEx(Project project) {
    // Each call wraps the project's manager anew, while IntelliJ's getInstanceEx gives back the
    // project's one PsiManager itself.
    return new PsiManagerEx(PsiManager.getInstance(project));
  }

  public FileManager getFileManager() {
    return new FileManager() {
      @Override
      public PsiFile getCachedPsiFile(VirtualFile file) {
        return myManager.getCachedPsiFile(file);
      }

      @Override
      public PsiFile findFile(VirtualFile file) {
        return myManager.findFile(file);
      }
    };
  }

  public interface FileManager {
    PsiFile getCachedPsiFile(VirtualFile file);

    PsiFile findFile(VirtualFile file);
  }
}
