// Stands in for the host IDE's API: an empty root listener.
package com.intellij.openapi.roots;

public abstract class ModuleRootAdapter implements ModuleRootListener {
}
