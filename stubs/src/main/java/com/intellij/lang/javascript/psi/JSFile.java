// Stands in for the host IDE's API: a JavaScript file's syntax tree, with the elements a test gives it.
package com.intellij.lang.javascript.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;

public class JSFile extends PsiElementBase implements PsiFile {
  private static final Language JAVASCRIPT = new Language("JavaScript");

  private final Project myProject;
  private final VirtualFile myFile;

  public JSFile(Project project, VirtualFile file, PsiElement... statements) {
    super(statements);
    myProject = project;
    myFile = file;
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
    return JAVASCRIPT;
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
  public void accept(PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }
}
