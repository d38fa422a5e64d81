// Stands in for the host IDE's API: an element named in a namespace.
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;

public interface JSQualifiedNamedElement extends JSElement {
  JSQualifiedName getNamespace();
}
