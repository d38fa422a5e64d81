// Stands in for the host IDE's API: ties documents to the files' trees. The tree of a file on disk is its document here, so
// there is nothing to commit; committing a document kept in memory gives its file the tree of its new text.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiDocumentManager {
  private final Project myProject;

  private PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return new PsiDocumentManager(project);
  }

  public PsiFile getPsiFile(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  public void commitDocument(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    PsiFile psiFile = file == null ? null : PsiManager.getInstance(myProject).findFile(file);
    if (psiFile != null) {
      PsiFile newTree = PsiManager.createFile(myProject, file, file.getName(), file.getFileType(), document.getText());
      // Every old child is dropped, so elements held from before leave the tree; the platform may
      // keep unchanged ones.
      for (PsiElement child : psiFile.getChildren()) {
        child.delete();
      }
      for (PsiElement child : newTree.getChildren()) {
        psiFile.add(child);
      }
    }
  }

  public void commitAllDocuments() {
  }

  public void performWhenAllCommitted(Runnable action) {
    action.run();
  }
}
