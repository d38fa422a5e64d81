// Stands in for the host IDE's API: a declaration "name: value;" of a CSS rule.
package com.intellij.psi.css;

public interface CssDeclaration extends CssElement {
  String getPropertyName();

  CssTermList getValue();

  void setValue(String value);
}
