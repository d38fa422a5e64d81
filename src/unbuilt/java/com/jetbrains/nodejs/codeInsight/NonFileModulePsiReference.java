/*
 * Resolves and completes module names through the project's NodeModuleManager rather than by file
 * path. Resolution passes the required name together with the containing file, so the lookup is
 * made for that requester. Completion turns the modules the manager reports as visible from the
 * requester into an array.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.nodejs.NodeModuleManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonFileModulePsiReference extends NodeFileModulePsiReferenceBase {
  public NonFileModulePsiReference(@NotNull PsiElement literalExpression, @NotNull String requiredModuleName) {
    super(literalExpression, requiredModuleName);
  }

  @Nullable
  @Override
  protected ResolvedModuleInfo doResolveModule() {
    NodeModuleManager nodeModuleManager = NodeModuleManager.getInstance(myPsiElement.getProject());

    VirtualFile requester = getContainingFile();
    return nodeModuleManager.resolveModule(myRequiredModuleName, requester);
  }

  @NotNull
  @Override
  protected CompletionModuleInfo[] getModuleInfos(VirtualFile requester) {
    NodeModuleManager moduleManager = NodeModuleManager.getInstance(myPsiElement.getProject());
    Collection<CompletionModuleInfo> variants = moduleManager.collectVisibleNodeModules(requester);
    // An array sized to the collection is filled in place; an empty collection yields an empty
    // array, so the result is never null.
    return variants.toArray(new CompletionModuleInfo[variants.size()]);
  }
}
