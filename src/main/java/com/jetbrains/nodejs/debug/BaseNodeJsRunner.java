/*
 * Runs a Node.js debuggable configuration and attaches the IDE debugger to it. It saves open
 * documents, builds the socket address from the configuration's host and debug port, and may start
 * a process through createExecution. It then starts a debug session whose starter builds the
 * connection and NodeJSDebugProcess before opening the socket.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseNodeJsRunner extends GenericProgramRunner {
  @Override
  protected final RunContentDescriptor doExecute(Project project,
               final RunProfileState state, RunContentDescriptor contentToReuse, ExecutionEnvironment env) throws ExecutionException {
    // Flushes unsaved editor text to disk so a launched process reads the current sources.
    FileDocumentManager.getInstance().saveAllDocuments();

    // Assumes the run profile implements NodeJSDebuggableConfiguration; any other profile throws
    // ClassCastException.
    final NodeJSDebuggableConfiguration configuration = (NodeJSDebuggableConfiguration)env.getRunProfile();
    final InetSocketAddress socketAddress = new InetSocketAddress(configuration.getHost(), configuration.computeDebugPort());
    final ExecutionResult executionResult = createExecution(project, env, configuration, socketAddress);
    final NodeJSFileFinder fileFinder = configuration.createFileFinder();
    final XDebugSession session = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
      @NotNull
      @Override
      public XDebugProcess start(@NotNull final XDebugSession session) {
        NodeJSConnection connection = new NodeJSConnection(socketAddress.getPort(), configuration.getHost(),
                                                           new IdeaFrameSourceLineCorrector(project, fileFinder));
        // The process is built before open so that its disconnect listener is registered before
        // the connection can produce events.
        NodeJSDebugProcess process = new NodeJSDebugProcess(session, connection, executionResult, fileFinder, env.getExecutor());
        connection.open(socketAddress);
        return process;
      }
    });
    return session.getRunContentDescriptor();
  }

  /**
   * Returns null when the configuration supplies no state. For example, a remote configuration
   * returns null, so nothing is launched and the session only attaches.
   */
  @Nullable
  protected ExecutionResult createExecution(Project project, ExecutionEnvironment env, NodeJSDebuggableConfiguration configuration, InetSocketAddress socketAddress) throws ExecutionException {
    RunProfileState state = configuration.createState(env, socketAddress.getPort());
    return state == null ? null : state.execute(env.getExecutor(), this);
  }
}
