// Stands in for the host IDE's API: a directory of the project as the host's file model sees it; a plain wrapper here.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDirectory extends com.intellij.openapi.util.UserDataHolderBase implements PsiFileSystemItem {
  private final Project myProject;
  private final VirtualFile myFile;

  public PsiDirectory(Project project, VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public com.intellij.lang.Language getLanguage() {
    return com.intellij.lang.Language.ANY;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public String getName() {
    return myFile.getName();
  }

  @Override
  public boolean isValid() {
    return myFile.isValid() && myFile.isDirectory();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiDirectory directory && directory.myFile.equals(myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }
}
