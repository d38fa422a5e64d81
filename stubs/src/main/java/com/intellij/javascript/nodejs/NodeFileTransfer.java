// Stands in for the host IDE's API: how a Node.js run reaches the files of its remote machine: local paths as the machine sees them,
// files copied there and deleted again.
package com.intellij.javascript.nodejs;

import java.io.IOException;

public interface NodeFileTransfer {
  /** The path of the local file or folder on the remote machine; the local path itself when no mapping holds it. */
  String getRemotePath(String localPath);

  /** Writes the content to a new file with the name in the remote folder; its remote path. */
  String copyToRemoteTmpFile(String remoteFolder, String name, String content) throws IOException;

  void deleteRemote(String remotePath) throws IOException;
}
