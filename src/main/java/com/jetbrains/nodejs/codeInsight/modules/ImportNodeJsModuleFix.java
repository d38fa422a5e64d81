/*
 * Adapts a descriptor found by the module search into the require fix, taking its name,
 * core-module flag, path and optional tail. It overrides isSingleQuotes so the parent's statement
 * builder quotes the path with the style passed in.
 */
package com.jetbrains.nodejs.codeInsight.modules;

import com.intellij.lang.javascript.modules.ModuleFixCreator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The require fix of a module that the modules searcher found, quoted as the code style says.
 */
public class ImportNodeJsModuleFix extends com.jetbrains.nodejs.codeInsight.ImportNodeJsModuleFix {
  private final boolean mySingleQuotesStyle;

  public ImportNodeJsModuleFix(@NotNull PsiElement node, @NotNull ModuleFixCreator.FixDescriptor descriptor, boolean singleQuotes) {
    // The node must be a JSReferenceExpression; any other element fails the cast.
    super((JSReferenceExpression)node, descriptor.getName(), descriptor.isCoreModule(), descriptor.getPath());
    mySingleQuotesStyle = singleQuotes;
    // Without a tail nothing is set, so the parent builds a plain var name = require(path);
    // statement.
    if (descriptor.getTail() != null) {
      withTail(descriptor.getTail());
    }
  }

  @Override
  protected boolean isSingleQuotes() {
    return mySingleQuotesStyle;
  }
}
