// Stands in for the host IDE's API: a problem an inspection found: the element, the range in it, the message, how it is highlighted, its fixes.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class ProblemDescriptor {
  private final PsiElement myElement;
  private final TextRange myRange;
  private final String myDescription;
  private final ProblemHighlightType myHighlightType;
  private final LocalQuickFix[] myFixes;

  public ProblemDescriptor(PsiElement element, TextRange range, String description, ProblemHighlightType highlightType, LocalQuickFix... fixes) {
    myElement = element;
    myRange = range;
    myDescription = description;
    myHighlightType = highlightType;
    myFixes = fixes;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  public TextRange getTextRangeInElement() {
    return myRange;
  }

  public String getDescriptionTemplate() {
    return myDescription;
  }

  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  public LocalQuickFix[] getFixes() {
    return myFixes;
  }

  @Override
  public String toString() {
    return myDescription + " at '" + myRange.substring(myElement.getText()) + "'";
  }
}
