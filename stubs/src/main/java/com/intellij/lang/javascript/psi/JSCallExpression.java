// Stands in for the host IDE's API: a call: the called expression, then its argument list.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.PsiElementBase;

public class JSCallExpression extends PsiElementBase implements JSExpression {
  public JSCallExpression(PsiElement... children) {
    super(children);
  }

  public JSExpression getMethodExpression() {
    return findChildByClass(JSExpression.class);
  }

  public JSArgumentList getArgumentList() {
    return findChildByClass(JSArgumentList.class);
  }

  public JSExpression[] getArguments() {
    JSArgumentList list = getArgumentList();
    return list == null ? new JSExpression[0] : list.getArguments();
  }

  /** A call of the unqualified require with arguments: require('x'). */
  public boolean isRequireCall() {
    return getMethodExpression() instanceof JSReferenceExpression reference && reference.getQualifier() == null
           && "require".equals(reference.getReferenceName()) && getArguments().length > 0;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor jsVisitor) {
      jsVisitor.visitJSCallExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
