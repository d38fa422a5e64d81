// Stands in for the host IDE's API: SSH hosts as a kind of run target.
package com.intellij.ssh.target;

import com.intellij.execution.target.TargetEnvironmentType;
import com.intellij.ssh.config.unified.SshConfig;

public final class SshTargetType extends TargetEnvironmentType<SshConfig> {
  public static final SshTargetType INSTANCE = new SshTargetType();

  private SshTargetType() {
    super("ssh");
  }
}
