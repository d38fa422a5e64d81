// Stands in for the host IDE's API: an inspection of files (point com.intellij.localInspection): it gives a visitor that reports problems.
package com.intellij.codeInspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.psi.PsiElementVisitor;

public abstract class LocalInspectionTool {
  public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly, LocalInspectionToolSession session) {
    return PsiElementVisitor.EMPTY_VISITOR;
  }

  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  public String getDisplayName() {
    return getClass().getSimpleName();
  }
}
