// Stands in for the host IDE's API: a JavaScript expression.
package com.intellij.lang.javascript.psi;

public interface JSExpression extends JSElement {
}
