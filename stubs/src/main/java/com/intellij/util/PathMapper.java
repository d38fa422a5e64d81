// Stands in for the host IDE's API: turns local paths into the paths a remote machine sees.
package com.intellij.util;

public interface PathMapper {
  boolean isEmpty();

  boolean canReplaceLocal(String localPath);

  String convertToRemote(String localPath);
}
