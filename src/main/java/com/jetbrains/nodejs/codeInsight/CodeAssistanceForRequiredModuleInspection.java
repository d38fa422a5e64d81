/*
 * Inspects JavaScript string literals for module references that name a Node.js core module but do
 * not resolve. For each such reference, when the project's core module sources are not attached,
 * it reports a problem on the reference with a fix that configures the core library. Resolving
 * references, non-core names and projects with the sources already attached raise nothing.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import org.jetbrains.annotations.NotNull;

public class CodeAssistanceForRequiredModuleInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        for (PsiReference ref : node.getReferences()) {
          // Only references of this module kind are checked; other references on the same literal
          // are skipped.
          if (ref instanceof NonFileModulePsiReference) {
            handleRef((NonFileModulePsiReference)ref, holder);
          }
        }
      }
    };
  }

  private static void handleRef(@NotNull NonFileModulePsiReference ref, @NotNull ProblemsHolder holder) {
    Project project = ref.getElement().getProject();
    String requiredModuleName = ref.getRequiredModuleName();
    ResolvedModuleInfo moduleInfo = ref.resolveModule();
    boolean coreModule = NodeCoreModulesManager.isCoreModuleName(requiredModuleName);
    // Both conditions must hold, so a core name that still resolves, or an unresolved non-core
    // name, is not reported here.
    if (coreModule && moduleInfo == null) {
      NodeCoreModulesManager coreModulesManager = NodeCoreModulesManager.getInstance(project);
      if (!coreModulesManager.isCoreModulesAttached()) {
        String message = "Node.js core module sources are not configured";
        ConfigureNodeCoreLibraryFix fix = new ConfigureNodeCoreLibraryFix(ref);
        holder.registerProblemForReference(ref, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, message, fix);
      }
    }
  }
}
