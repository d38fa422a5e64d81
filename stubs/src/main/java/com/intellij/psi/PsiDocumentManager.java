// Stands in for the host IDE's API: ties documents to the files' trees; committing a document gives its file the tree of its
// new text.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;

public class PsiDocumentManager {
  private final Project myProject;

  protected PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public PsiFile getPsiFile(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  public void commitDocument(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    PsiFile psiFile = file == null ? null : PsiManager.getInstance(myProject).getCachedPsiFile(file);
    if (psiFile instanceof PsiFileImpl tree) {
      PsiFileImpl newTree = PsiFileFactory.buildTree(myProject, file.getFileType().getName(), document.getCharsSequence());
      if (newTree != null) {
        tree.replaceContents(newTree);
      }
    }
  }

  /** Documents are committed as they change here. */
  public void performWhenAllCommitted(Runnable action) {
    action.run();
  }
}
