// Stands in for the host IDE's API: where and as whom to connect to a remote machine.
package com.intellij.remote;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  String getUserName();
}
