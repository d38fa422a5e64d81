// Stands in for the host IDE's API: a call such as require('./a') in a JavaScript syntax tree.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.PsiElementBase;

import java.util.stream.Stream;

public class JSCallExpression extends PsiElementBase implements JSExpression {
  private final JSExpression myMethodExpression;
  private final JSExpression[] myArguments;

  public JSCallExpression(JSExpression methodExpression, JSExpression... arguments) {
    super(Stream.concat(Stream.of(methodExpression), Stream.of(arguments)).toArray(PsiElement[]::new));
    myMethodExpression = methodExpression;
    myArguments = arguments;
  }

  public JSExpression getMethodExpression() {
    return myMethodExpression;
  }

  public JSExpression[] getArguments() {
    return myArguments;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor jsVisitor) {
      jsVisitor.visitJSCallExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
