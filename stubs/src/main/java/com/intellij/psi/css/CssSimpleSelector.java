// Stands in for the host IDE's API: one simple selector: an element name or '*', with its ids, classes and attributes.
package com.intellij.psi.css;

public interface CssSimpleSelector extends CssElement {
  boolean isUniversalSelector();
}
