// Stands in for the host IDE's API: the comma-separated selectors of a rule.
package com.intellij.psi.css;

public interface CssSelectorList extends CssElement {
  CssSelector[] getSelectors();
}
