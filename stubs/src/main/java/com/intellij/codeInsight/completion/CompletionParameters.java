// Stands in for the host IDE's API: where completion was asked for: the element at the caret in the file.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CompletionParameters {
  private final PsiElement myPosition;
  private final CompletionType myType;

  public CompletionParameters(PsiElement position, CompletionType type) {
    myPosition = position;
    myType = type;
  }

  public PsiElement getPosition() {
    return myPosition;
  }

  public PsiFile getOriginalFile() {
    return myPosition.getContainingFile().getOriginalFile();
  }

  public CompletionType getCompletionType() {
    return myType;
  }
}
