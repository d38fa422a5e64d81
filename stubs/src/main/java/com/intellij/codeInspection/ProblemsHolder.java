// Stands in for the host IDE's API: collects the problems an inspection finds in a file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myResults = new ArrayList<>();

  public ProblemsHolder(PsiFile file, boolean onTheFly) {
    myFile = file;
    myOnTheFly = onTheFly;
  }

  public void registerProblemForReference(PsiReference reference, ProblemHighlightType highlightType, String description, LocalQuickFix... fixes) {
    myResults.add(new ProblemDescriptor(reference.getElement(), reference.getRangeInElement(), description, highlightType, fixes));
  }

  public PsiFile getFile() {
    return myFile;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  public List<ProblemDescriptor> getResults() {
    return myResults;
  }
}
