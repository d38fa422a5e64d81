// Stands in for the host IDE's API: an SSH host as a run target; the host is not rebuilt: its environment prints the command lines it is
// asked to run (and the ports forwarded, the files copied and deleted) and answers as host.RemoteMachine does.
package com.intellij.ssh.target;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.ssh.config.unified.SshConfig;
import host.RemoteMachine;

import java.util.List;

public class SshTargetEnvironmentRequest implements TargetEnvironmentRequest {
  private final SshConfig myConfig;

  public SshTargetEnvironmentRequest(SshConfig config) {
    myConfig = config;
  }

  @Override
  public TargetEnvironment prepareEnvironment() {
    String where = "ssh " + myConfig;
    return new TargetEnvironment() {
      @Override
      public Process createProcess(TargetedCommandLine commandLine, List<Integer> forwardedPorts) {
        forwardedPorts.forEach(port -> RemoteMachine.record(where, "forward localhost:" + port + " to localhost:" + port));
        RemoteMachine.record(where, commandLine.toString());
        return RemoteMachine.answer();
      }

      @Override
      public void upload(String remotePath, String content) {
        RemoteMachine.record(where, "upload " + content.length() + " characters to " + remotePath);
      }

      @Override
      public void delete(String remotePath) {
        RemoteMachine.record(where, "delete " + remotePath);
      }
    };
  }
}
