// Stands in for the host IDE's API: element helpers.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

public class PsiUtilBase extends PsiUtilCore {
  public static VirtualFile asVirtualFile(PsiElement element) {
    return element instanceof PsiFileSystemItem item ? item.getVirtualFile() : null;
  }
}
