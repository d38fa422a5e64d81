// Stands in for the host IDE's API: suggests the imports that would define an unresolved name, for the host's unresolved-reference check.
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ResolveResult;

import java.util.List;
import java.util.Set;

public interface JsModulesSuggester {
  boolean isResolvedGlobally(ResolveResult result, Set<VirtualFile> predefinedFiles);

  void findFixes(ResolveResult[] resolveResults, Set<VirtualFile> predefinedFiles);

  List<Pair<JSReferenceExpression, List<LocalQuickFix>>> getFixes();

  boolean warnWithoutVariants();

  boolean isEmpty();
}
