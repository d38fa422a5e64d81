// Stands in for the host IDE's API: a file as an element, the root of its syntax tree.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  default FileType getFileType() {
    VirtualFile file = getVirtualFile();
    return file == null ? com.intellij.openapi.fileTypes.UnknownFileType.INSTANCE : file.getFileType();
  }

  default FileViewProvider getViewProvider() {
    return new FileViewProvider(this);
  }

  /** The file this one is a copy of (completion works on a copy); the file itself here. */
  default PsiFile getOriginalFile() {
    return this;
  }

  /** The innermost element at the offset of the file's text. */
  default PsiElement findElementAt(int offset) {
    PsiElement element = this;
    while (true) {
      PsiElement found = null;
      for (PsiElement child : element.getChildren()) {
        if (child.getTextRange().contains(offset)) {
          found = child;
          break;
        }
      }
      if (found == null) {
        return element == this ? null : element;
      }
      element = found;
    }
  }

  /** Counts the changes of the file's tree. */
  default long getModificationStamp() {
    // Always 0 here; the platform's stamp grows with each change.
    return 0;
  }
}
