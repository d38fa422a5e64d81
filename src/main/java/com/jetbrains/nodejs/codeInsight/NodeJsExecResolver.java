package com.jetbrains.nodejs.codeInsight;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a name resolves as it does when Node.js runs the file: each file is a module of its own, so only a
 * definition in the file itself is seen; one in another file is seen only through require().
 */
public class NodeJsExecResolver {
  private final PsiFile myFile;

  public NodeJsExecResolver(@NotNull PsiFile file) {
    myFile = file;
  }

  public boolean checkResolveResults(@NotNull JSReferenceExpression node, @NotNull ResolveResult[] results) {
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      // Only valid results with an element count. Comparing original files lets a definition in a
      // copy of this file match as well.
      if (result.isValidResult() && element != null && myFile.getOriginalFile().equals(element.getContainingFile().getOriginalFile())) {
        return true;
      }
    }
    return false;
  }
}
