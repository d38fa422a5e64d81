/*
 * Builds quick fixes that import a Node.js module for an unresolved reference, and also for each
 * longer prefix of the member chain that follows it. findFixes asks a NodeJSModulesSearcher for
 * fix descriptors. It keeps only those of the nodejs module type, wraps each in an
 * ImportNodeJsModuleFix, and appends (reference, fixes) pairs to a result list that getFixes and
 * isEmpty read. The list is never cleared, so pairs from repeated findFixes calls accumulate.
 */
package com.jetbrains.nodejs.codeInsight.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JsModulesSuggester;
import com.intellij.lang.javascript.modules.ModuleFixCreator;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NodeJsModulesSuggester implements JsModulesSuggester {
  @NotNull
  private final LocalInspectionToolSession mySession;

  @NotNull
  private final ModuleReferenceInfo myModuleReferenceInfo;

  @NotNull
  private final JSReferenceExpression myNode;

  @NotNull
  private final List<Pair<JSReferenceExpression, List<LocalQuickFix>>> myResult;

  public NodeJsModulesSuggester(@NotNull LocalInspectionToolSession session, @NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull JSReferenceExpression node) {
    mySession = session;
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
    myResult = new ArrayList<Pair<JSReferenceExpression, List<LocalQuickFix>>>();
  }

  /**
   * True when the result is valid and its element sits in one of the predefined files, or when
   * NodeModuleUtil treats the result as globally resolved for Node.
   */
  public boolean isResolvedGlobally(@NotNull ResolveResult result, Set<VirtualFile> predefinedFiles) {
    return (result.isValidResult() && result.getElement() != null &&
            predefinedFiles.contains(result.getElement().getContainingFile().getVirtualFile())) ||
           NodeModuleUtil.isResolvedGloballyForNode(result);
  }

  public List<Pair<JSReferenceExpression, List<LocalQuickFix>>> getFixes() {
    return myResult;
  }

  public boolean warnWithoutVariants() {
    return false;
  }

  public void findFixes(ResolveResult[] resolveResults, @NotNull Set<VirtualFile> predefinedFiles) {
    NodeJSModulesSearcher searcher = new NodeJSModulesSearcher(mySession, myModuleReferenceInfo, myNode, resolveResults, predefinedFiles);

    List<ModuleFixCreator.FixDescriptor> descriptors = searcher.find();
    // With no descriptors nothing is added, so isEmpty stays true unless an earlier call added
    // pairs.
    if (descriptors.isEmpty()) {
      return;
    }

    // The quote style comes from the JavaScript code style settings for the node and is passed to
    // every fix created below.
    boolean singleQuotes = !JSCodeStyleSettings.getSettings(myNode).USE_DOUBLE_QUOTES;

    List<LocalQuickFix> firstWord = new ArrayList<LocalQuickFix>();
    for (ModuleFixCreator.FixDescriptor descriptor : descriptors) {
      if (ModuleFixCreator.ModuleType.nodejs.equals(descriptor.getModuleType())) {
        if (ModuleFixCreator.ModuleType.nodejs.equals(descriptor.getModuleType()))
          firstWord.add(new ImportNodeJsModuleFix(myNode, descriptor, singleQuotes));
      }
    }
    // The pair is added even when no descriptor is of the nodejs type, in which case its list is
    // empty but isEmpty becomes false.
    myResult.add(Pair.create(myNode, firstWord));

    if (myModuleReferenceInfo.haveTail()) {
      Project project = myNode.getProject();

      List<JSReferenceExpression> tailRef = myModuleReferenceInfo.getTailRef();
      List<String> tail = new ArrayList<String>();

      // The tail grows by one name per step. If the tail references are named x then y, the fixes
      // on x carry tail ["x"] and the fixes on y carry ["x", "y"].
      for (int i = 0; i < tailRef.size(); i++) {
        // Each tail reference starts from a copy of the first-word fixes, so it offers those plus
        // its own tailed imports.
        List<LocalQuickFix> list = new ArrayList<LocalQuickFix>(firstWord);
        JSReferenceExpression expression = tailRef.get(i);
        tail.add(expression.getReferenceName());
        for (ModuleFixCreator.FixDescriptor descriptor : descriptors) {
          if (ModuleFixCreator.ModuleType.nodejs.equals(descriptor.getModuleType())) {
            // The copy constructor leaves the original descriptor without a tail for later
            // iterations. The smart pointer keeps the expression findable after PSI edits, and
            // toStringArray snapshots the tail at its current length.
            descriptor = new ModuleFixCreator.FixDescriptor(descriptor)
              .withTail(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(expression), ArrayUtil.toStringArray(tail));
            list.add(new ImportNodeJsModuleFix(expression, descriptor, singleQuotes));
          }
        }
        myResult.add(Pair.create(expression, list));
      }
    }
  }

  public boolean isEmpty() {
    return myResult.isEmpty();
  }
}
