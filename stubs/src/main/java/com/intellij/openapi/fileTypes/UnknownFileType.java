// Stands in for the host IDE's API: the type of a file that no file type claims.
package com.intellij.openapi.fileTypes;

public final class UnknownFileType implements FileType {
  public static final UnknownFileType INSTANCE = new UnknownFileType();

  @Override
  public String getName() {
    return "UNKNOWN";
  }

  @Override
  public String getDefaultExtension() {
    return "";
  }
}
