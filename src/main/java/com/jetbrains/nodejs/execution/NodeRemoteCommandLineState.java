/*
 * Runs a Node.js configuration on a remote interpreter by overriding the local command line state.
 * The app path is mapped to its remote location, the remote working directory replaces the local
 * one, and the process is started through the remote manager. When profiling adds a local proxy
 * script, that script is uploaded and removed again afterwards. The constructor throws when no
 * remote context can be built, because it asks for the exception reaction.
 */
package com.jetbrains.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.browsers.BrowserStarter;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingRuntimeSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.nodejs.debug.NodeSlaveTracker;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class NodeRemoteCommandLineState extends NodeCommandLineState {
  private final static Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.execution.NodeRemoteCommandLineState");
  private final NodeRemoteContext myHelper;

  public NodeRemoteCommandLineState(@NotNull ExecutionEnvironment environment, @NotNull NodeJsRunConfiguration runConfiguration)
    throws ExecutionException {
    super(environment, runConfiguration);
    myHelper = NodeRemoteContext.createContext(environment.getProject(), ((NodeJsRunConfiguration) configuration).getRawExePath(),
                                               ((NodeJsRunConfiguration) configuration).getWorkingDirectory(),
                                               NodeRemoteContext.NoPluginReaction.exception);
  }

  @Override
  protected String configureAppFilePath() throws ExecutionException {
    // A relative app path is first resolved against the configured working directory (empty when
    // null), because the mapping works on local paths.
    String appFileLocal = getInputPath();
    if (!FileUtil.isAbsolute(appFileLocal)) {
      appFileLocal = new File(StringUtil.notNullize(((NodeJsRunConfiguration) configuration).getWorkingDirectory()), appFileLocal).getPath();
    }

    final String remote = myHelper.getMappingFor(appFileLocal);
    // Without a profiling context, the remote-mapped app path is used directly.
    if (! myProfilingConfigurer.haveProfilingContext()) return remote;

    final String proxy = myProfilingConfigurer.onCommandLineCreation(remote);
    // A different path from the profiling configurer is a local proxy file, so it has to be copied
    // to the remote working directory before the remote process can run it.
    if (! StringUtil.equals(proxy, remote)) {
      final File localProxy = new File(proxy);

      try {
        final String remoteProxyPath =
          myHelper.getManager().getFileTransfer(environment.getProject(), myHelper.getRemoteSdkAdditionalData())
          .copyToRemoteTmpFile(myHelper.getRemoteWorkingDirectory(), localProxy.getName(), FileUtil.loadFile(localProxy));

        // Removes the uploaded proxy once profiling is done; deletion failures are only logged so
        // they cannot break the after-actions.
        myProfilingConfigurer.registerAfterAction(new Runnable() {
          @Override
          public void run() {
            try {
              myHelper.getManager().getFileTransfer(environment.getProject(), myHelper.getRemoteSdkAdditionalData()).deleteRemote(remoteProxyPath);
            } catch (Exception e) {
              LOG.info(e);
            }
          }
        });
        return remoteProxyPath;
      } catch (IOException e) {
        throw new ExecutionException(e);
      }
    }
    // The configurer returned the remote path unchanged, which is the same as returning the mapped
    // path.
    return proxy;
  }

  @Override
  protected ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException {
    ProcessHandler processHandler;
    try {
      // The profiling inner port is passed only when runtime heap snapshots are allowed; otherwise
      // -1.
      int allowRuntimeHeapSnapshot = ((NodeJsRunConfiguration) configuration).getNodeProfilingSettings().isAllowRuntimeHeapSnapshot() ?
                                   ((NodeJsRunConfiguration) configuration).getNodeProfilingSettings().getInnerPort() : -1;

      processHandler = myHelper.getManager()
        .createProcessHandler(environment.getProject(), commandLine, ((NodeJsRunConfiguration) configuration).getRawExePath(), debugPort,
                              allowRuntimeHeapSnapshot);
    } catch (InterruptedException e) {
      // Interruption is reported only through its message, not as a cause.
      throw new ExecutionException("Remote interpreter exception: " + e.getMessage());
    }
    final BrowserStarter browserStarter = new BrowserStarter(configuration, ((NodeJsRunConfiguration) configuration).getStartBrowserSettings(), processHandler);
    browserStarter.start();

    // Child process tracking is installed only for debug runs, where -1 means no debug port.
    if (debugPort != -1) {
      NodeSlaveTracker.install(environment.getProject(), processHandler, debugPort, ((NodeJsRunConfiguration) configuration).getName());
    }
    subscribeProfilingListener();
    return processHandler;
  }

  @Override
  protected void addWorkingDirectoryToCommandLine(@NotNull GeneralCommandLine commandLine, String workingDirPath) {
    // The given path is ignored; the remote process always starts in the remote working directory.
    super.addWorkingDirectoryToCommandLine(commandLine, myHelper.getRemoteWorkingDirectory());
  }

  @Override
  protected NodeProfilingRuntimeSettings createNodeProfilingRuntimeSettings() throws ExecutionException {
    // Profiling parameters are built against the remote directory and file transfer so that
    // profiler output is produced on the remote host.
    return ((NodeJsRunConfiguration) configuration).getNodeProfilingSettings().createRemoteNodeParameters(environment.getProject(),
                                                                                    myHelper.getRemoteWorkingDirectory(),
                                                                                    myHelper.getManager(),
                                                                                    myHelper.getRemoteSdkAdditionalData());
  }
}
