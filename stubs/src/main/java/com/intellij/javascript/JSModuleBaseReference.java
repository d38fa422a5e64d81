// Stands in for the host IDE's API: marks a reference to a module made by a require() or import string.
package com.intellij.javascript;

public interface JSModuleBaseReference {
}
