// Stands in for the host IDE's API: a rule of a style sheet: its selectors and its block.
package com.intellij.psi.css;

public interface CssRuleset extends CssElement {
  CssSelectorList getSelectorList();

  CssBlock getBlock();
}
