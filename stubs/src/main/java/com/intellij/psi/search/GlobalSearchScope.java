// Stands in for the host IDE's API: a scope of files; there is no index to search it with here (see FilenameIndex, StubIndex).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public class GlobalSearchScope extends SearchScope {
  public static GlobalSearchScope allScope(Project project) {
    return new GlobalSearchScope();
  }

  public static GlobalSearchScope projectScope(Project project) {
    return new GlobalSearchScope();
  }

  public static GlobalSearchScope filesScope(Project project, Collection<? extends VirtualFile> files) {
    return new GlobalSearchScope();
  }

  public GlobalSearchScope union(SearchScope scope) {
    // Ignores the scope; the real union covers both.
    return this;
  }
}
