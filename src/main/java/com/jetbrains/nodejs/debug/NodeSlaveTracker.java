package com.jetbrains.nodejs.debug;

import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class NodeSlaveTracker {

  /**
   * The prefix is matched case-insensitively at the start of a stderr chunk, and the rest of the
   * chunk must be the port number.
   */
  private static final String NEW_SLAVE_PREFIX = "Debugger listening on port ";

  private final Project myProject;
  private final ProcessHandler myMasterProcessHandler;
  private final int myMasterDebugPort;
  private final String myMasterName;

  public NodeSlaveTracker(@NotNull final Project project,
                          @NotNull final ProcessHandler masterProcessHandler,
                          final int masterDebugPort,
                          final String masterName) {
    myProject = project;
    myMasterProcessHandler = masterProcessHandler;
    myMasterDebugPort = masterDebugPort;
    myMasterName = masterName;
  }

  private void startTracking() {
    myMasterProcessHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // Only stderr chunks are checked, so stdout output is never parsed.
        if (outputType == ProcessOutputTypes.STDERR) {
          String text = event.getText();
          if (StringUtil.startsWithIgnoreCase(text, NEW_SLAVE_PREFIX)) {
            // For "Debugger listening on port 5859\n", this leaves "5859\n", and trimEnd leaves
            // "5859", which parses to 5859. If anything else remains, such as a trailing \r,
            // parseInt throws and the chunk is dropped by the empty catch.
            String newDebugPortStr = text.substring(NEW_SLAVE_PREFIX.length());
            newDebugPortStr = StringUtil.trimEnd(newDebugPortStr, "\n");

            try {
              final int newDebugPort = Integer.parseInt(newDebugPortStr);
              // The master also prints this line for its own port, so skipping that port keeps the
              // tracker from attaching a second debugger to the master.
              if (myMasterDebugPort != newDebugPort) {
                // attach to the worker after a short delay, on the UI thread
                JobScheduler.getScheduler().schedule(new Runnable() {
                  @Override
                  public void run() {
                    // ModalityState.any() lets the attach run even while a modal dialog is open.
                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                      @Override
                      public void run() {
                        debugSlave(newDebugPort);
                      }
                    }, ModalityState.any());
                  }
                }, 500L, TimeUnit.MILLISECONDS);
              }
            } catch (NumberFormatException ignored) {}
          }
        }
      }
    });
  }

  private void debugSlave(final int newDebugPort) {
    final NodeJSRemoteDebugConfigurationType remoteDebugConfigurationType = NodeJSRemoteDebugConfigurationType.getInstance();
    final ConfigurationFactory configurationFactory = remoteDebugConfigurationType.getDefaultConfigurationFactory();
    // The configuration is created with an empty name, which is set further down.
    RunnerAndConfigurationSettings configurationSettings = RunManager.getInstance(myProject).createRunConfiguration("", configurationFactory);
    final NodeJSRemoteDebugConfiguration configuration = (NodeJSRemoteDebugConfiguration) configurationSettings.getConfiguration();

    configuration.setHost("127.0.0.1");
    configuration.setPort(newDebugPort);
    // With a master name of app and port 5859, the name becomes "app :5859".
    configuration.setName(myMasterName + " :" + newDebugPort);
    configuration.setNodeWorkerProcess(true);

    Executor executor = DefaultDebugExecutor.getDebugExecutorInstance();
    // The configuration is run right away with the debug executor.
    ProgramRunnerUtil.executeConfiguration(myProject, configurationSettings, executor);
  }

  public static void install(@NotNull final Project project, @NotNull final ProcessHandler masterProcessHandler, final int masterDebugPort, final String masterTabName) {
    // The masterTabName argument becomes the tracker's master name, which prefixes each worker
    // configuration's name.
    new NodeSlaveTracker(project, masterProcessHandler, masterDebugPort, masterTabName).startTracking();
  }
}
