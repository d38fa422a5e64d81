// Stands in for the host IDE's API: the view (e.g. the project tree) an action was invoked in, with its selected directories.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;

public interface IdeView {
  PsiDirectory[] getDirectories();
}
