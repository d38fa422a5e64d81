// Stands in for the host IDE's API: a kind of file, known by its extensions.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();

  String getDefaultExtension();
}
