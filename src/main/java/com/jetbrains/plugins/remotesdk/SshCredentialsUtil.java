package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;

/** Which remote interpreters are reached over SSH. */
public final class SshCredentialsUtil {
  private SshCredentialsUtil() {
  }

  /** The data's connection gives SSH credentials: an SSH host, a saved SSH configuration or a web deployment server. */
  public static boolean producesSshSdkCredentials(RemoteSdkAdditionalData<?> data) {
    CredentialsType<?> type = data.getRemoteConnectionType();
    // The types are compared as their single registered instances; Vagrant connections are not
    // counted here.
    return type == SshCredentialsType.getInstance() || type == SshConfigCredentialsType.getInstance()
           || type == WebDeploymentCredentialsType.getInstance();
  }
}
