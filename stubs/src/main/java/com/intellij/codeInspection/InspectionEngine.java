// Stands in for the host IDE's API: runs an inspection over a file as the host's highlighting does: the inspection's visitor visits every element of the tree.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;

public final class InspectionEngine {
  private InspectionEngine() {
  }

  public static List<ProblemDescriptor> inspect(LocalInspectionTool tool, PsiFile file, boolean onTheFly) {
    ProblemsHolder holder = new ProblemsHolder(file, onTheFly);
    PsiElementVisitor visitor = tool.buildVisitor(holder, onTheFly, new LocalInspectionToolSession(file));
    visit(file, visitor);
    return holder.getResults();
  }

  private static void visit(PsiElement element, PsiElementVisitor visitor) {
    element.accept(visitor);
    for (PsiElement child : element.getChildren()) {
      visit(child, visitor);
    }
  }
}
