// Stands in for the host IDE's API: the highlighting of open files; there is no editor here, so restarting it does nothing.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer INSTANCE = new DaemonCodeAnalyzer();

  /**
   * One instance for all projects here; the platform keeps one per project.
   */
  public static DaemonCodeAnalyzer getInstance(Project project) {
    return INSTANCE;
  }

  public void restart(PsiFile file) {
  }
}
