// Stands in for the host IDE's API: where JavaScript references are made; here the place of require()'s argument.
package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiElementPattern;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public final class JavaScriptReferenceContributor {
  /** A string literal that is the argument of an unqualified require call: require('x'). */
  public static final PsiElementPattern.Capture<JSLiteralExpression> REQUIRE_ARG_PLACE =
    psiElement(JSLiteralExpression.class).withParent(psiElement(JSArgumentList.class).withParent(
      (ElementPattern<JSCallExpression>)(o, context) -> o instanceof JSCallExpression call && call.isRequireCall()));

  private JavaScriptReferenceContributor() {
  }
}
