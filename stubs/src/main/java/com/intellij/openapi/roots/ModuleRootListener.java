// Stands in for the host IDE's API: hears changes of the project's roots.
package com.intellij.openapi.roots;

public interface ModuleRootListener {
  default void rootsChanged(ModuleRootEvent event) {
  }
}
