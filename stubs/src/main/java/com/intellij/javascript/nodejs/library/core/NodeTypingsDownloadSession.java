// Stands in for the host IDE's API: the @types/node typings of the core library; none are downloaded here.
package com.intellij.javascript.nodejs.library.core;

public final class NodeTypingsDownloadSession {
  private NodeTypingsDownloadSession() {
  }

  public static boolean isReconfigurationNeeded(NodeCoreLibraryConfigurator.NodeLibraryVersion version) {
    return false;
  }
}
