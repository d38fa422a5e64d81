// Stands in for the host IDE's API: a JavaScript statement.
package com.intellij.lang.javascript.psi;

public interface JSStatement extends JSElement {
}
