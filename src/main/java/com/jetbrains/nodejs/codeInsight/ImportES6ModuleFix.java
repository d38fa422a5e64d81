/*
 * Builds ES6 import text from the module name, path, tail and quote style held by the base fix.
 * The statement is placed after the last import, or after the last require when no import element
 * was recorded. getText shows the same statement with its trailing newline trimmed.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inserts {@code import name from 'path';} after the leading imports (or require statements); with a tail of one
 * member, {@code import {member} from 'path';}.
 */
public class ImportES6ModuleFix extends ImportJsModuleFix {
  public ImportES6ModuleFix(@NotNull JSReferenceExpression node, @NotNull String moduleName, boolean isSystem, @Nullable String path) {
    super(node, moduleName, isSystem, path);
  }

  @NotNull
  @Override
  public String getText() {
    return "Insert '" + getStatement().trim() + "'";
  }

  @Nullable
  @Override
  protected PsiElement getLastImport() {
    return myLastImportElement != null ? myLastImportElement : myLastRequireElement;
  }

  @Override
  protected PsiElement createRequire(Project project) {
    // The statement text is parsed in a scratch file, and that file's first child is the element
    // handed back for insertion.
    return createDummyFile(project, getStatement()).getFirstChild();
  }

  private String getStatement() {
    String quote = mySingleQuotes ? "'" : "\"";
    // Only the first tail member is used: a tail of a, b with path m and single quotes gives
    // import {a} from 'm';.
    String imported = myWithTail == null ? myModuleName : "{" + myWithTail[0] + "}";
    return "import " + imported + " from " + quote + myPath + quote + ";\n";
  }
}
