// Stands in for the host IDE's API: a dotted name, e.g. module.exports: its last part and the name before it.
package com.intellij.lang.javascript.psi;

public final class JSQualifiedName {
  private final JSQualifiedName myParent;
  private final String myName;

  private JSQualifiedName(JSQualifiedName parent, String name) {
    myParent = parent;
    myName = name;
  }

  /** The name an expression spells, e.g. module.exports; null for other expressions. */
  public static JSQualifiedName of(JSExpression expression) {
    if (!(expression instanceof JSReferenceExpression reference) || reference.getReferenceName() == null) {
      return null;
    }
    JSExpression qualifier = reference.getQualifier();
    JSQualifiedName parent = qualifier == null ? null : of(qualifier);
    return qualifier != null && parent == null ? null : new JSQualifiedName(parent, reference.getReferenceName());
  }

  public String getName() {
    return myName;
  }

  public JSQualifiedName getParent() {
    return myParent;
  }

  public String getQualifiedName() {
    return myParent == null ? myName : myParent.getQualifiedName() + "." + myName;
  }
}
