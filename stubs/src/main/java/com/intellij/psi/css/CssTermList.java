// Stands in for the host IDE's API: the value of a declaration.
package com.intellij.psi.css;

public interface CssTermList extends CssElement {
}
