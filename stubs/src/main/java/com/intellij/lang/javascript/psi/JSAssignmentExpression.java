// Stands in for the host IDE's API: an assignment: the assigned definition, '=', the value.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

import java.util.List;

public class JSAssignmentExpression extends PsiElementBase implements JSExpression {
  public JSAssignmentExpression(PsiElement... children) {
    super(children);
  }

  public JSExpression getLOperand() {
    return findChildByClass(JSExpression.class);
  }

  public JSExpression getROperand() {
    List<JSExpression> operands = findChildrenByClass(JSExpression.class);
    return operands.size() < 2 ? null : operands.get(operands.size() - 1);
  }

  public JSDefinitionExpression getDefinitionExpression() {
    return getLOperand() instanceof JSDefinitionExpression definition ? definition : null;
  }
}
