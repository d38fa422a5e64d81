// Stands in for the host IDE's API: a change of the project's roots.
package com.intellij.openapi.roots;

public class ModuleRootEvent {
}
