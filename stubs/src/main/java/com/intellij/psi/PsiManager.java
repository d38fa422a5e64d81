// Stands in for the host IDE's API: the file elements of a project; a file has no tree here, only its language.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiManager {
  private final Project myProject;

  private PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return new PsiManager(project);
  }

  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory()) {
      return null;
    }
    FileType fileType = file.getFileType();
    Language language = new Language(fileType.getName());
    return new PsiFile() {
      @Override
      public VirtualFile getVirtualFile() {
        return file;
      }

      @Override
      public String getName() {
        return file.getName();
      }

      @Override
      public Project getProject() {
        return myProject;
      }

      @Override
      public PsiFile getContainingFile() {
        return this;
      }

      @Override
      public Language getLanguage() {
        return language;
      }
    };
  }
}
