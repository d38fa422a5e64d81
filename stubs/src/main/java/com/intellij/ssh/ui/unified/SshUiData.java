// Stands in for the host IDE's API: what the SSH configuration form edits.
package com.intellij.ssh.ui.unified;

import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;

public class SshUiData {
  private final SshConfig myConfig;

  public SshUiData(SshConfig config, boolean isNew) {
    myConfig = config;
  }

  public void loadFromCredentials(RemoteCredentials credentials) {
    myConfig.setHost(credentials.getHost());
    myConfig.setPort(credentials.getPort());
    myConfig.setUsername(credentials.getUserName());
  }

  public SshConfig getConfig() {
    return myConfig;
  }
}
