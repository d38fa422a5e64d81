// Stands in for the host IDE's API: a completion list shown in an editor.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface Lookup {
  PsiElement getPsiElement();

  PsiFile getPsiFile();

  LookupElement getCurrentItem();

  void addLookupListener(LookupListener listener);
}
