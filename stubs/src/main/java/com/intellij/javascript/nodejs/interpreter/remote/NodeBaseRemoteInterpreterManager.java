// Stands in for the host IDE's API: what the host asks of the plug-in that manages remote Node.js interpreters (the application
// service registered under this class).
package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.TargetEnvironmentType;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.util.text.SemVer;

import java.util.List;

public abstract class NodeBaseRemoteInterpreterManager {
  public static NodeBaseRemoteInterpreterManager getInstanceBase() {
    return ApplicationManager.getApplication().getService(NodeBaseRemoteInterpreterManager.class);
  }

  public abstract NodeTargetRunSetup createTargetRunSetup(Project project, NodeJsRemoteInterpreter interpreter, NodeTargetRunOptions options)
    throws ExecutionException;

  public abstract TargetEnvironmentType<?> getTargetEnvironmentType(NodeJsRemoteInterpreter interpreter);

  /** Adds an interpreter as the user describes it; its id, or null when the user cancels. */
  public abstract String createRemoteInterpreter(Project project);

  public abstract List<NodeJsRemoteInterpreter> getRemoteInterpreters();

  public abstract SemVer getNodeVersionCached(NodeJsRemoteInterpreter interpreter);

  public abstract SemVer getNodeVersion(Project project, RemoteCredentials credentials, RemoteSdkProperties additionalData)
    throws RemoteSdkException, InterruptedException;

  public abstract RemoteSdkAdditionalData<?> getRemoteSdkAdditionalData(Project project, NodeJsRemoteInterpreter interpreter) throws ExecutionException;

  public abstract void deleteRemoteInterpreter(NodeJsRemoteInterpreter interpreter);

  public abstract NodeJsRemoteInterpreter editRemoteInterpreter(Project project, NodeJsRemoteInterpreter interpreter);
}
