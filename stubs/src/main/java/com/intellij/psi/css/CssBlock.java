// Stands in for the host IDE's API: the braces of a rule and its declarations.
package com.intellij.psi.css;

public interface CssBlock extends CssElement {
  CssDeclaration findDeclaration(String propertyName, boolean ignoreCase);
}
