// Stands in for the host IDE's API: adds to the scope references resolve in (point com.intellij.resolveScopeEnlarger).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.SearchScope;

public abstract class ResolveScopeEnlarger {
  public abstract SearchScope getAdditionalResolveScope(VirtualFile file, Project project);
}
