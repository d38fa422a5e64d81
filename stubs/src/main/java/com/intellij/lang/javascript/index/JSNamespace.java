// Stands in for the host IDE's API: the namespace a declaration stands in.
package com.intellij.lang.javascript.index;

public interface JSNamespace {
}
