// Stands in for the host IDE's API: the assigned side of an assignment, wrapping its reference (e.g. exports.x); its namespace is the reference's qualifier.
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSDefinitionExpression extends PsiElementBase implements JSExpression, JSQualifiedNamedElement {
  public JSDefinitionExpression(PsiElement... children) {
    super(children);
  }

  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }

  public String getName() {
    return getExpression() instanceof JSReferenceExpression reference ? reference.getReferenceName() : null;
  }

  @Override
  public JSQualifiedName getNamespace() {
    return getExpression() instanceof JSReferenceExpression reference ? JSQualifiedName.of(reference.getQualifier()) : null;
  }
}
