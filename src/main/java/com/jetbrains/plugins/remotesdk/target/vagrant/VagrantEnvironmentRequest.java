package com.jetbrains.plugins.remotesdk.target.vagrant;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.target.SshTargetEnvironmentRequest;

/** A Vagrant box as a run target: it is reached over SSH, at the address its SSH configuration gives. */
public final class VagrantEnvironmentRequest implements TargetEnvironmentRequest {
  private final SshConfig myBoxSshConfig;

  public VagrantEnvironmentRequest(SshConfig boxSshConfig) {
    myBoxSshConfig = boxSshConfig;
  }

  @Override
  public TargetEnvironment prepareEnvironment() {
    // Each call prepares a new SSH environment from the box's configuration; nothing is cached
    // between calls.
    return new SshTargetEnvironmentRequest(myBoxSshConfig).prepareEnvironment();
  }
}
