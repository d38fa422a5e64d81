/*
 * Starts a Node run configuration under the debug executor and attaches a debugger to it. It saves
 * all documents, picks a free local port and builds the run state for that port. It then launches
 * the process and opens a connection to the same port on 127.0.0.1. Finally it starts a debug
 * session whose process wraps that connection and the launch result.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.net.NetUtils;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a NodeJsRunConfiguration under the debug executor: starts node on a free port, then
 * attaches the debugger to that port.
 */
public class NodeJSDebugRunner extends GenericProgramRunner {

  @Override
  protected RunContentDescriptor doExecute(final Project project,
                                           final Executor executor,
                                           RunProfileState state,
                                           final RunContentDescriptor contentToReuse,
                                           final ExecutionEnvironment env) throws ExecutionException {
    // Saving first means the launched script reads the editor's current text from disk.
    FileDocumentManager.getInstance().saveAllDocuments();

    // The cast is valid only because canRun accepts just NodeJsRunConfiguration profiles.
    final NodeJsRunConfiguration runConfiguration = (NodeJsRunConfiguration)env.getRunProfile();
    final int port;
    try {
      port = NetUtils.findAvailableSocketPort();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot find available port", e);
    }
    final RunProfileState runProfileState = runConfiguration.createState(env, port);

    // The process must be launched before the connection is opened, because the connection polls
    // this port until the started program accepts it.
    final ExecutionResult executionResult = runProfileState.execute(executor, this);

    final NodeJSConnection connection =
      new NodeJSConnection(port, "127.0.0.1", new IdeaFrameSourceLineCorrector(project, new NodeJSFileFinder(project)));
    connection.open();

    XDebugSession session = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
      @NotNull
      public XDebugProcess start(@NotNull final XDebugSession session) throws ExecutionException {
        // The same ExecutionResult is passed on, so the session's process handler and console are
        // those of the node process launched above.
        return new NodeJSDebugProcess(session, connection, executionResult);
      }
    });
    return session.getRunContentDescriptor();
  }

  @NotNull
  public String getRunnerId() {
    return ("NodeJS" + ".debug");
  }

  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // The runner applies only when both conditions hold, so a Node configuration started with the
    // plain run executor is not handled here.
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && (profile instanceof NodeJsRunConfiguration);
  }
}
