// Stands in for the host IDE's API: a JavaScript declaration with a name.
package com.intellij.lang.javascript.psi;

public interface JSNamedElement extends JSElement {
  String getName();
}
