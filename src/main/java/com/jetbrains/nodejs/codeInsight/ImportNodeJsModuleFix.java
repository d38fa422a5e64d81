package com.jetbrains.nodejs.codeInsight;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inserts {@code var name = require('path');} after the leading require statements (or imports): for a core module
 * ({@link #createImportSystemFix}) or a module of the project ({@link #createLocal}). With a tail the variable is the
 * tail's last member, e.g. {@code var b = require('m').a.b;}.
 */
public class ImportNodeJsModuleFix extends ImportJsModuleFix {
  protected ImportNodeJsModuleFix(@NotNull JSReferenceExpression node, @NotNull String moduleName, boolean isSystem, @Nullable String path) {
    super(node, moduleName, isSystem, path);
  }

  public static ImportNodeJsModuleFix createImportSystemFix(@NotNull String moduleName, @NotNull JSReferenceExpression node, @NotNull String fromPath) {
    return new ImportNodeJsModuleFix(node, moduleName, true, fromPath);
  }

  public static ImportNodeJsModuleFix createLocal(@NotNull String moduleName, @NotNull String path, @NotNull JSReferenceExpression node) {
    return new ImportNodeJsModuleFix(node, moduleName, false, path);
  }

  @NotNull
  @Override
  public String getText() {
    return "Insert '" + getStatement().trim() + "'";
  }

  @Nullable
  @Override
  protected PsiElement getLastImport() {
    // This is the reverse of the ES6 fix: the statement goes after the last require, and after the
    // last import only when there is no require.
    return myLastRequireElement != null ? myLastRequireElement : myLastImportElement;
  }

  @Override
  protected PsiElement createRequire(Project project) {
    // The statement is parsed in a scratch file, and its first child is the element that gets
    // inserted.
    return createDummyFile(project, getStatement()).getFirstChild();
  }

  protected boolean isSingleQuotes() {
    return mySingleQuotes;
  }

  private String getStatement() {
    String quote = isSingleQuotes() ? "'" : "\"";
    String require = "require(" + quote + myPath + quote + ")";
    if (myWithTail == null) {
      return "var " + myModuleName + " = " + require + ";\n";
    }
    // With a tail, myModuleName does not appear in the statement. For path "m", tail [a] and
    // single quotes, the result is "var a = require('m').a;".
    return "var " + myWithTail[myWithTail.length - 1] + " = " + require + "." + StringUtil.join(myWithTail, ".") + ";\n";
  }
}
