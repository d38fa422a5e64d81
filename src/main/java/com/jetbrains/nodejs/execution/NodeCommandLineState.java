/*
 * Builds and runs the node command line for a Node.js run configuration, adding debug flags,
 * extension parameters, node and CPU profiling options, the script path and then the application
 * parameters. For heap snapshot runs the script is swapped for a temporary proxy script made from
 * a template bundled with this class, and a heap snapshot action is attached to the run result. A
 * shared ProfilingExecutionListener gathers callbacks that run when the process ends: it sends
 * "stop" to the proxy, deletes the proxy file, disposes the snapshot action and moves and opens
 * CPU profiling logs. showProfilingResults reads the profiling settings that configureCommandLine
 * stores in myProfilingParameters.
 */
package com.jetbrains.nodejs.execution;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionAdapter;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.UrlFilter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.ScriptFileUtil;
import com.intellij.ide.browsers.BrowserStarter;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.javascript.debugger.execution.DebuggableProcessState;
import com.jetbrains.nodejs.debug.NodeSlaveTracker;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationParametersProvider;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import com.jetbrains.nodejs.run.profile.cpu.v8log.ReadV8LogRawAction;
import com.jetbrains.nodejs.run.profile.heap.TakeHeapSnapshotAction;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingRuntimeSettings;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCommandLineState extends DebuggableProcessState<NodeJsRunConfiguration> {

  private final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.execution.NodeCommandLineState");
  // for cpu profiling: profiling parameters with log file location
  private NodeProfilingRuntimeSettings myProfilingParameters;
  // for cpu/heap profiling: if != null, then it will be called on after/before execution termination
  @Nullable
  private final ProfilingExecutionListener myProfilingExecutionListener = new ProfilingExecutionListener();
  // for heap profiling: allows to start heap snapshots taking on the fly
  private TakeHeapSnapshotAction myTakeHeapSnapshotAction;
  // for heap profiling: puts the proxy in place of the script and registers what is done after the run
  protected final ProfilingConfigurer myProfilingConfigurer = new ProfilingConfigurer();
  /**
   * Relative path of the proxy template, looked up under the class directory or as an entry inside
   * the jar by getTemplateText.
   */
  private static final String subPath = "profilerWrapper/v8-profiler-app.js";


  public NodeCommandLineState(@NotNull ExecutionEnvironment environment, @NotNull NodeJsRunConfiguration runConfiguration) {
    super(runConfiguration, environment);
  }

  @Override
  protected void addConsoleFilters(@NotNull TextConsoleBuilder consoleBuilder) {
    consoleBuilder.addFilter(new NodeConsoleAdditionalFilter(environment.getProject()));
    consoleBuilder.addFilter(new UrlFilter());
  }

  @NotNull
  @Override
  protected ExecutionResult createExecutionResult(int debugPort) throws ExecutionException {
    // The cast is needed to call setActions; it relies on the superclass returning a
    // DefaultExecutionResult.
    @SuppressWarnings("ConstantConditions") DefaultExecutionResult executionResult =
      (DefaultExecutionResult)super.createExecutionResult(debugPort);
    // After creating execution result!
    if (myProfilingExecutionListener != null) {
      // The snapshot action talks to the proxy over the inner port, the same port that
      // proxyAppFile writes into the proxy script.
      if (NodeJsRunConfiguration.proxyForHeapSnapshots(configuration)) {
        myTakeHeapSnapshotAction =
          new TakeHeapSnapshotAction(configuration.getProject(), configuration.getNodeProfilingSettings().getInnerPort(), configuration.getName());
        executionResult.setActions(new AnAction[]{myTakeHeapSnapshotAction});
      }
    }
    return executionResult;
  }


  @Override
  protected void configureCommandLine(@NotNull GeneralCommandLine commandLine, final int debugPort) throws ExecutionException {

    addWorkingDirectoryToCommandLine(commandLine, configuration.getWorkingDirectory());

    // A port of -1 means no debugging; --debug-brk makes node pause before the first line and wait
    // for the debugger on that port.
    if (debugPort != -1) {
      commandLine.addParameter("--debug-brk=" + debugPort);
      // With the registry key at its default of false, --nolazy is added so node compiles
      // functions eagerly.
      if (!Registry.is("js.debugger.v8.lazy.compilation", false)) {
        commandLine.addParameter("--nolazy");
      }
    }

    // Cleared when any extension provider reports that it changes the executable; the node program
    // parameters and CPU profiling options are then left off.
    boolean encodeNodeParameters = true;

    Map<Class,Object> externalParameters = configuration.getExternalParameters();
    // Every provider runs, even after one has changed the executable; each gets the value stored
    // under its own class, or null when the map has no entry for it.
    for (NodeJSRunConfigurationParametersProvider parameterProvider : NodeJSRunConfigurationParametersProvider.EP_NAME.getExtensions()) {
      Object parameterValue = externalParameters.get(parameterProvider.getClass());
      parameterProvider.processCommandLine(commandLine, parameterValue);
      if (parameterProvider.changeExecutableCommand(parameterValue)) {
        encodeNodeParameters = false;
      }
    }

    if (encodeNodeParameters) {
      String nodeParameters = configuration.getProgramParameters();
      // Profiling options are only added when profiling is on and the executable path is not
      // blank; otherwise myProfilingParameters is not set here.
      if (doCPUProfiling()) {
        // do profiling
        myProfilingParameters = createNodeProfilingRuntimeSettings();
        if (myProfilingParameters != null) {
          // The profiling options are appended after the user's node parameters, so "--harmony"
          // plus options "X" becomes "--harmony X".
          nodeParameters += " " + myProfilingParameters.getNodeParameters();
        }
      }


      // ParametersList.parse splits the joined string into separate arguments before they are
      // added.
      if (!StringUtil.isEmptyOrSpaces(nodeParameters)) {
        //noinspection unchecked
        commandLine.addParameters(ParametersList.parse(nodeParameters));
      }
    }

    // The script must come after the node options and before the application parameters, because
    // node passes every argument after the script to the script itself.
    String appFilePath = configureAppFilePath();

    if (StringUtil.isNotEmpty(appFilePath)) {
      commandLine.addParameters(appFilePath);
    }


    String applicationParameters = configuration.getApplicationParameters();
    if (!StringUtil.isEmpty(applicationParameters)) {
      //noinspection unchecked
      commandLine.addParameters(ParametersList.parse(applicationParameters));
    }
  }

  /** The working directory is set with its drive letter lowercased on Windows, matching the lowercasing of the script paths. */
  protected void addWorkingDirectoryToCommandLine(@NotNull GeneralCommandLine commandLine, String workingDirPath) {
    commandLine.withWorkDirectory(SystemInfo.isWindows ? PathUtil.driveLetterToLowerCase(workingDirPath) : workingDirPath);
  }

  /**
   * May return null, which configureCommandLine checks before using the settings.
   */
  protected NodeProfilingRuntimeSettings createNodeProfilingRuntimeSettings() throws ExecutionException {
    return configuration.getNodeProfilingSettings().getNodeParameters(environment.getProject(), configuration.getWorkingDirectory());
  }

  /** The script node runs: the input path, or the heap snapshot proxy that loads it. */
  protected String configureAppFilePath() throws ExecutionException {
    // On Windows the drive letter is lowercased, matching the working directory set in
    // addWorkingDirectoryToCommandLine.
    String appFilePath = ScriptFileUtil.getLocalFilePath(getInputPath());
    if (SystemInfo.isWindows) {
      appFilePath = PathUtil.driveLetterToLowerCase(appFilePath);
    }
    // When a heap snapshot proxy is used, its path replaces the user's script, and creating it
    // also registers the proxy's termination actions.
    if (myProfilingConfigurer.haveProfilingContext()) {
      appFilePath = PathUtil.driveLetterToLowerCase(myProfilingConfigurer.onCommandLineCreation(appFilePath));
    }
    return appFilePath;
  }

  @NotNull
  @Override
  protected String getInputPath() throws ExecutionException {

    final String inputPath = configuration.getInputPath();
    // A null or blank path yields "" without going to the superclass; configureCommandLine adds no
    // script argument when the resulting path is empty.
    if (StringUtil.isEmptyOrSpaces(inputPath)) {
      return StringUtil.notNullize(inputPath).trim(); // file will set
    }

    return super.getInputPath();
  }

  private File proxyAppFile(@NotNull final String appFilePath,
                            @NotNull final ProfilingExecutionListener profilingExecutionListener) throws ExecutionException {
    try {
      // A new temporary file is made for each run; the after-action registered below deletes it.
      final File proxy = FileUtil.createTempFile("v8profilerProxy", ".js");

      // String.replace swaps every occurrence of each placeholder in the template.
      String v8pathPattern = "{v8-path}";
      String appPathPattern = "{app-path}";
      String portPattern = "{port}";

      String text = getTemplateText();
      // Backslashes become forward slashes, so a settings path such as C:\lib\v8-profiler is
      // written into the script as C:/lib/v8-profiler.
      String v8ProfilerPackage = FileUtil.toSystemIndependentName(configuration.getNodeProfilingSettings().getV8ProfilerPackage().trim());
      text = text.replace(v8pathPattern, v8ProfilerPackage);

      File appFile = new File(appFilePath);
      // A relative script path is resolved against the working directory, so "app.js" with working
      // directory /work/proj becomes /work/proj/app.js.
      if (!appFile.isAbsolute()) {
        appFile = new File(configuration.getWorkingDirectory(), appFilePath);
      }

      text = text.replace(appPathPattern, FileUtil.toSystemIndependentName(appFile.getAbsolutePath()));
      text = text.replace(portPattern, String.valueOf(configuration.getNodeProfilingSettings().getInnerPort()));

      FileUtil.writeToFile(proxy, text.getBytes(CharsetToolkit.UTF8_CHARSET));
      // After termination, deletion waits 1000 ms on a pooled thread; the alarm has the project as
      // parent disposable and is disposed by the request itself once the file is deleted.
      profilingExecutionListener.addAfter(new Runnable() {
        @Override
        public void run() {
          final Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, environment.getProject());
          alarm.addRequest(new Runnable() {
            @Override
            public void run() {
              FileUtil.delete(proxy);
              Disposer.dispose(alarm);
            }
          }, 1000);
        }
      });
      // Before termination, "stop" is sent to the proxy's inner port; an IOException is only
      // logged, so the remaining termination actions still run.
      profilingExecutionListener.addBefore(new Runnable() {
        @Override
        public void run() {
          try {
            TakeHeapSnapshotAction.sendCommand(configuration.getNodeProfilingSettings().getInnerPort(), "stop");
          }
          catch (IOException e) {
            LOG.info(e);
          }
        }
      });
      return proxy;
    }
    catch (IOException e) {
      // Only IOExceptions are turned into an ExecutionException here; the RuntimeExceptions thrown
      // by getTemplateText pass through unchanged.
      throw new ExecutionException("Wasn't able to create proxy file for heap snapshots on the fly taking: " + e.getMessage(), e);
    }
  }

  @NotNull
  private static String getTemplateText() throws IOException {
    final String jarPath = PathUtil.getJarPathForClass(NodeCommandLineState.class);
    File jar = new File(jarPath);
    // A class path not ending in .jar is treated as a directory, and the template is read from a
    // file under it.
    if (!jarPath.endsWith(".jar")) {

      final File source = new File(jarPath, subPath);
      return FileUtil.loadFile(source, "UTF-8");
    }
    else {
      // A missing or non-file jar path throws a RuntimeException rather than an IOException.
      if (!jar.isFile()) {
        throw new RuntimeException("jar file cannot be null");
      }
      InputStream stream = null;
      JarFile jarFile = new JarFile(jar);
      // The finally block closes the entry stream and the jar even when the entry is missing and
      // an exception is thrown.
      try {
        final ZipEntry entry = jarFile.getEntry(subPath);
        if (entry == null) {
          throw new RuntimeException("Can not find template file to create proxy for runtime V8 heap snapshots taking: " +
                                     jarPath + "!/" + subPath);
        }

        stream = jarFile.getInputStream(entry);
        return new String(FileUtil.loadBytes(stream), "UTF-8");
      }
      finally {
        if (stream != null) {
          stream.close();
        }
        jarFile.close();
      }
    }
  }


  @Override
  protected ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException {

    ProcessHandler processHandler = CommandLineUtil.createProcessHandler(commandLine);
    BrowserStarter invoker = new BrowserStarter(configuration, configuration.getStartBrowserSettings(), processHandler);
    invoker.start();

    // The slave tracker is installed only for debug runs, with the same port that was given to
    // --debug-brk.
    if (debugPort != -1) {
      NodeSlaveTracker.install(environment.getProject(), processHandler, debugPort, configuration.getName());
    }
    // The listener has to be subscribed before processStarted fires for this run; otherwise
    // myHandler stays null and no termination action ever runs.
    subscribeProfilingListener();
    return processHandler;
  }

  /** Registers what is done after a profiling run and subscribes the listener that does it to the run's end. */
  protected void subscribeProfilingListener() {
    if (myProfilingExecutionListener != null) {
      if (NodeJsRunConfiguration.configurationOkForProfiling(configuration)) {
        // After-actions run in the order they were added, so any registered by proxyAppFile while
        // the command line was built run before these.
        myProfilingExecutionListener.addAfter(new Runnable() {
          @Override
          public void run() {
            showProfilingResults();
          }
        });
      }

      if (NodeJsRunConfiguration.proxyForHeapSnapshots(configuration)) {
        myProfilingExecutionListener.addAfter(new Runnable() {
          @Override
          public void run() {
            // The action is null unless createExecutionResult created it for a heap snapshot run.
            if (myTakeHeapSnapshotAction != null) {
              myTakeHeapSnapshotAction.setDisposed();
            }
          }
        });
      }

      // Subscribing happens only when there is something to run; the environment is set first so
      // that processStarted can recognise this run, and connect(environment) ties the
      // subscription's lifetime to the environment.
      if (!myProfilingExecutionListener.isEmpty()) {
        myProfilingExecutionListener.setEnvironment(environment);
        environment.getProject().getMessageBus().connect(environment).subscribe(ExecutionManager.EXECUTION_TOPIC, myProfilingExecutionListener);
      }
    }
  }


  private void showProfilingResults() {
    // Termination callbacks may arrive off the event dispatch thread; the call is then rescheduled
    // onto it, and this invocation returns at once.
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          showProfilingResults();
        }
      });
      return;
    }


    if (NodeJsRunConfiguration.configurationOkForProfiling(configuration)) {
      UsageTrigger.trigger("node.js.v8.profiling.show.profiling.after.run");
      List<File> logFiles = myProfilingParameters.getLogFiles();
      if (logFiles.isEmpty()) {
        NodeProfilingSettings.CPU_NOTIFICATION_GROUP
          .createNotification("No V8 log files found.", MessageType.ERROR)
          .notify(environment.getProject());

        return;
      }
      // Each log file is opened from the folder it ended up in after the move.
      logFiles = copyFilesToLogFolder(logFiles);
      for (File file : logFiles) {
        ReadV8LogRawAction.openFile(environment.getProject(), file);
      }
    }
  }


  private List<File> copyFilesToLogFolder(List<File> logFiles) {
    // All log files are taken to share the first file's folder; if that folder already is the log
    // folder, nothing is moved.
    if (FileUtil.filesEqual(logFiles.get(0).getParentFile(), myProfilingParameters.getLogFolder())) {
      return logFiles; // nothing to copy
    }

    // Files whose copy fails are reported and left out of the result, so they are not opened and
    // stay in their original folder.
    List<File> result = new ArrayList<File>(logFiles.size());
    if (!myProfilingParameters.getLogFolder().exists()) {
      FileUtilRt.createDirectory(myProfilingParameters.getLogFolder());
    }
    for (File file : logFiles) {
      String fileName = file.getName();
      File toFile = new File(myProfilingParameters.getLogFolder(), fileName);

      try {
        // On a name clash a new unique name is made from the name's prefix and suffix; for
        // "isolate.log" that is prefix "isolate" and suffix ".log". The created temp file is
        // deleted at once so that the copy can take its name.
        if (toFile.exists()) {
          String suffix;
          String prefix;
          int dotIdx = fileName.lastIndexOf('.');
          if (dotIdx == -1) {
            prefix = fileName;
            suffix = "";
          }
          else {
            prefix = fileName.substring(0, dotIdx);
            // keep the dot so the copy retains its extension
            suffix = fileName.substring(dotIdx);
          }
          toFile = FileUtil.createTempFile(myProfilingParameters.getLogFolder(), prefix, suffix, true, false);
          FileUtil.delete(toFile);
        }
        // Copying and then deleting the source moves the file into the log folder.
        FileUtil.copy(file, toFile);
        FileUtil.delete(file);
        result.add(toFile);
      }
      catch (IOException e) {
        LOG.info(e);
        NodeProfilingSettings.CPU_NOTIFICATION_GROUP
          .createNotification("Can not copy file to log folder: " + e.getMessage(), MessageType.ERROR)
          .notify(environment.getProject());
      }
    }
    // the folder node wrote the logs into goes once they are moved out of it (File.delete removes an empty folder only)
    logFiles.get(0).getParentFile().delete();
    return result;
  }


  /**
   * The executable path has to be set as well, since the profiling options are node parameters for
   * that executable.
   */
  private boolean doCPUProfiling() {
    return configuration.getNodeProfilingSettings().isProfile() &&
           !StringUtil.isEmptyOrSpaces(configuration.getExePath());

  }

  /**
   * Collects callbacks for the run's termination. Before-actions run on processTerminating and
   * after-actions on processTerminated, each in the order they were added. It reacts only to the
   * process started with this state's environment.
   */
  private static class ProfilingExecutionListener extends ExecutionAdapter {
    private final List<Runnable> myAfterTerminationActions;
    private final List<Runnable> myBeforeTerminationActions;
    /**
     * Set by subscribeProfilingListener before subscribing; processStarted compares it by
     * identity.
     */
    private ExecutionEnvironment myEnvironment;
    // the process started with the environment; null until processStarted has fired for it
    private ProcessHandler myHandler;

    public ProfilingExecutionListener() {
      myAfterTerminationActions = new ArrayList<Runnable>();
      myBeforeTerminationActions = new ArrayList<Runnable>();
    }

    public void addBefore(Runnable runnable) {
      myBeforeTerminationActions.add(runnable);
    }

    public void addAfter(Runnable runnable) {
      myAfterTerminationActions.add(runnable);
    }

    public boolean isEmpty() {
      return myBeforeTerminationActions.isEmpty() && myAfterTerminationActions.isEmpty();
    }

    private void setEnvironment(ExecutionEnvironment environment) {
      myEnvironment = environment;
    }

    @Override
    public void processStarted(String executorId,
                               @NotNull ExecutionEnvironment env,
                               @NotNull ProcessHandler handler) {
      // Events from other runs carry a different environment object and are ignored.
      if (env != myEnvironment) return;
      myHandler = handler;
    }

    @Override
    public void processTerminating(@NotNull RunProfile runProfile,
                                   @NotNull ProcessHandler handler) {
      // Runs only after processStarted has fired for this run's process, so a run that failed to start
      // never sends "stop" to the inner port or deletes a proxy file that was never in use.
      if (handler != myHandler) return;
      for (Runnable action : myBeforeTerminationActions) {
        action.run();
      }
    }

    @Override
    public void processTerminated(@NotNull RunProfile runProfile,
                                  @NotNull ProcessHandler handler) {
      // Only the process recorded by processStarted triggers the after-actions, so other runs
      // ending do not delete this run's files.
      if (handler != myHandler) return;
      for (Runnable action : myAfterTerminationActions) {
        action.run();
      }
    }
  }

  /** The heap snapshot proxy of a run: the proxy script replaces the user's script and the run's end is followed by actions. */
  protected class ProfilingConfigurer {
    /**
     * True when the run uses the heap snapshot proxy; configureAppFilePath checks it before
     * calling onCommandLineCreation.
     */
    public boolean haveProfilingContext() {
      return myProfilingExecutionListener != null && NodeJsRunConfiguration.proxyForHeapSnapshots(configuration);
    }

    /**
     * The proxy script that replaces the user's script on the command line. It loads the user's script through its absolute path and
     * listens on the inner port used by the heap snapshot action.
     */
    public String onCommandLineCreation(String appFilePath) throws ExecutionException {
      // Besides returning the proxy path, this registers the proxy's "stop" before-action and
      // file-deletion after-action on the shared listener.
      return proxyAppFile(appFilePath, myProfilingExecutionListener).getPath();
    }

    /**
     * The action joins the same after-termination list as this class's own actions and runs after
     * those already added.
     */
    public void registerAfterAction(Runnable action) {
      myProfilingExecutionListener.addAfter(action);
    }
  }
}
