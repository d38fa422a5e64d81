// Stands in for the host IDE's API: a JavaScript or TypeScript file; its statements are its children.
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.PsiFileImpl;

public class JSFile extends PsiFileImpl implements JSElement {
  public JSFile(Project project, VirtualFile virtualFile, String name, FileType fileType, PsiElement... children) {
    super(project, virtualFile, name, fileType, children);
  }

  public static boolean isJavaScriptFileType(FileType type) {
    return type == JavaScriptFileType.INSTANCE || type == TypeScriptFileType.INSTANCE;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor jsVisitor) {
      jsVisitor.visitJSFile(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
