/*
 * Saves diagram modules by their absolute file path and finds them again by that path, through the
 * project's PSI.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

/**
 * A module of a saved diagram is known by its file's path.
 */
public class JsModulesUmlVfsResolver implements DiagramVfsResolver<JSFile> {
  @Override
  public String getQualifiedName(JSFile element) {
    return element.getVirtualFile().getPath();
  }

  @Override
  public JSFile resolveElementByFQN(String fqn, Project project) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(fqn);
    // A path that no longer exists gives null.
    PsiFile psiFile = file == null ? null : PsiManager.getInstance(project).findFile(file);
    // A file that is found but not parsed as JavaScript also gives null.
    return psiFile instanceof JSFile ? (JSFile)psiFile : null;
  }
}
