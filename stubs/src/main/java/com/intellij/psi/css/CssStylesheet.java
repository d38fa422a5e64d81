// Stands in for the host IDE's API: the rules of a style sheet.
package com.intellij.psi.css;

public interface CssStylesheet extends CssElement {
  CssRuleset[] getRulesets(boolean includeNested);
}
