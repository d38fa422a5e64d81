// Stands in for the host IDE's API: element helpers.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;

public class PsiUtilCore {
  public static boolean hasErrorElementChild(PsiElement element) {
    for (PsiElement child : element.getChildren()) {
      if (child instanceof com.intellij.psi.PsiErrorElement) {
        return true;
      }
    }
    return false;
  }

  /**
   * Skips IntelliJ's validity checks and its original-file fallback.
   */
  public static VirtualFile getVirtualFile(PsiElement element) {
    if (element == null) {
      return null;
    }
    if (element instanceof PsiFileSystemItem item) {
      return item.getVirtualFile();
    }
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
