// Stands in for the host IDE's API: a library of a library table.
package com.intellij.openapi.roots.libraries;

public interface Library {
  String getName();
}
