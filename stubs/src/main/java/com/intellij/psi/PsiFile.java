// Stands in for the host IDE's API: a file as an element.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  default FileType getFileType() {
    return getVirtualFile().getFileType();
  }

  default FileViewProvider getViewProvider() {
    return new FileViewProvider(getVirtualFile());
  }

  /** The element of the tree at the offset; null for a file without a tree. */
  default PsiElement findElementAt(int offset) {
    return null;
  }
}
