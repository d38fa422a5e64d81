// Stands in for the host IDE's API: searches the modules that export an unresolved name; the host searches its indexes of definitions, which are not here, so it finds none.
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ResolveResult;

import java.util.List;
import java.util.Set;

public class NodeJSModulesSearcher {
  public NodeJSModulesSearcher(LocalInspectionToolSession session, ModuleReferenceInfo info, JSReferenceExpression node,
                               ResolveResult[] resolveResults, Set<VirtualFile> predefinedFiles) {
  }

  public List<ModuleFixCreator.FixDescriptor> find() {
    return List.of();
  }
}
