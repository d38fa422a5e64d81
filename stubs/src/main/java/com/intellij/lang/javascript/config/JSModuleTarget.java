// Stands in for the host IDE's API: the kind of modules a TypeScript configuration compiles to.
package com.intellij.lang.javascript.config;

public enum JSModuleTarget {
  COMMONJS, NODENEXT, OTHER
}
