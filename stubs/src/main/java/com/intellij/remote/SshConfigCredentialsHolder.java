// Stands in for the host IDE's API: credentials that name a saved SSH configuration.
package com.intellij.remote;

public class SshConfigCredentialsHolder {
  private PresentableId mySshId;

  public PresentableId getSshId() {
    return mySshId;
  }

  public void setSshId(PresentableId sshId) {
    mySshId = sshId;
  }
}
