// Stands in for the host IDE's API: the modifiers of a declaration; only its access types here.
package com.intellij.lang.javascript.psi.ecmal4;

public interface JSAttributeList {
  enum AccessType {
    PACKAGE_LOCAL, PUBLIC, PROTECTED, PRIVATE
  }
}
