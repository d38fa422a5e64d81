/*
 * Launches a Node.js interpreter with its debugger on a free local port, running a loader script
 * that is given the public core module names. It then connects a headless V8 client to that port,
 * lists the loaded scripts and writes the chosen ones into the output directory. fetchSourcesSync
 * drives the sequence: start the process, wait for a ready line on its stdout, attach and save,
 * then end the process and delete its temporary working directory. Two latches turn the
 * asynchronous process output and debugger promise into blocking waits, so the call can hold its
 * thread for about three minutes (60 s plus 120 s).
 */
package com.jetbrains.nodejs.library;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.javascript.nodejs.library.NodeJsCoreModulesCatalog;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.Consumer;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.net.NetUtils;
import com.jetbrains.nodejs.util.NodeJsCodeLocator;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncFunction;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.v8.StandaloneHeadlessV8VmKt;
import org.jetbrains.v8.V8Vm;

public class NodeJsCoreSourcesFetchSession {
  private static final Logger LOG = Logger.getInstance(NodeJsCoreSourcesFetchSession.class);
  private static final String LOG_PREFIX = "Node.js code module sources";
  private static final String CONTENT_PREFIX = "(function (exports, require, module, __filename, __dirname) { ";
  private static final String CONTENT_SUFFIX = "});";

  private final String myNodeInterpreterPath;
  /**
   * Receives one file per saved script, named by the script's own filename.
   */
  private final File myOutputDir;

  public NodeJsCoreSourcesFetchSession(@NotNull String nodeInterpreterPath, @NotNull File outputDir) {
    myNodeInterpreterPath = nodeInterpreterPath;
    myOutputDir = outputDir;
  }

  public void fetchSourcesSync() throws IOException, ExecutionException {

    long startNanoTime = System.nanoTime();
    // Chosen before launch and shared by the command line and the debugger attach, so both must
    // use this same value.
    int debugPort = NetUtils.findAvailableSocketPort();
    File workingDirectory = createWorkingDirectory();
    GeneralCommandLine commandLine = createCommandLine(workingDirectory, debugPort);

    LOG.info(LOG_PREFIX + ": running " + commandLine.getCommandLineString());

    KillableColoredProcessHandler processHandler 
      = new KillableColoredProcessHandler(commandLine);
    final MyProcessListener processListener = new MyProcessListener();

    // Registered before startNotify so the ready line cannot be printed before anything is
    // watching the output.
    processHandler.addProcessListener(processListener);
    processHandler.startNotify();
    try {
      // Only once the loader reports ready are the core modules loaded and worth listing through
      // the debugger.
      processListener.awaitReady();
      attachDebuggerSync(debugPort);
    } finally {
      // The process is terminated and the temporary directory is deleted whether or not the
      // steps above succeed.
      terminateSync(processHandler);
      FileUtil.delete(workingDirectory);
    }

    LOG.info(LOG_PREFIX + ": done in " + TimeoutUtil.getDurationMillis(startNanoTime) + " ms, located in " + myOutputDir.getAbsolutePath());
  }

  private static void terminateSync(@NotNull OSProcessHandler processHandler) {
    ScriptRunnerUtil.terminateProcessHandler(processHandler, 2000, null);
  }

  private void attachDebuggerSync(int debugPort) throws IOException, ExecutionException {
    // Connects to the loopback interface on the same port Node was started with.
    Promise<V8Vm> vmPromise = StandaloneHeadlessV8VmKt.createStandaloneHeadlessV8Vm(new InetSocketAddress(NetUtils.getLoopbackAddress(), debugPort));

    final CountDownLatch latch = new CountDownLatch(1);
    // Each pair holds a filename and that script's source. The list is filled on the promise's
    // callback thread and read here only after the latch opens, which makes the added pairs
    // visible to this thread.
    final List<Pair<String, String>> scripts = ContainerUtil.newArrayList();

    vmPromise
      .then(new AsyncFunction<V8Vm, List<? extends Pair<String, String>>>() {
        @NotNull
        @Override
        public Promise<List<? extends Pair<String, String>>> fun(V8Vm vm) {
          //noinspection ConstantConditions
          return StandaloneHeadlessV8VmKt.listScripts(vm);
        }
      })
      .done(new Consumer<List<? extends Pair<String, String>>>() {
        @Override
        public void consume(List<? extends Pair<String, String>> result) {
          scripts.addAll(result);
          latch.countDown();
        }
      });

    try {
      // A timeout or interrupt becomes an ExecutionException, and no file is written.
      final boolean ok = latch.await(120, TimeUnit.SECONDS);
      if (!ok) {
        throw new ExecutionException("Failed to fetch node core modules: timed out");
      }
    } catch (InterruptedException e) {
      throw new ExecutionException("Failed to fetch node core modules: interrupted");
    }

    for (Pair<String, String> script : scripts) {
      String filename = script.first;
      if (shouldSaveScript(filename)) {
        // The filename becomes a direct child of the output directory, which stays flat because
        // shouldSaveScript rejects names containing either slash.
        File outFile = new File(myOutputDir, script.first);
        String content = refine(script.second);
        FileUtil.writeToFile(outFile, content);
      }
    }
  }

  /**
   * Example: "lib/fs.js" is rejected for its slash; "fs.js" passes the final check; "_linklist.js"
   * is kept only if the catalog includes "_linklist", otherwise its leading underscore excludes
   * it.
   */
  private static boolean shouldSaveScript(@NotNull String filename) {
    if (StringUtil.containsChar(filename, '/') 
        || StringUtil.containsChar(filename, '\\')) {
      return false;
    }

    String moduleName = FileUtil.getNameWithoutExtension(filename);
    if (NodeJsCoreModulesCatalog.INSTANCE.isIncludedCoreModule(moduleName)) {
      return true;
    }

    return !filename.startsWith("_");
  }
  
  /**
   * Only when the trimmed text has both the module wrapper prefix and the suffix is the wrapper
   * removed: PREFIX + "body" + "});" returns "body". Otherwise the trimmed text is returned as is.
   */
  private static String refine(@NotNull String source) {
    source = source.trim();
    if (source.startsWith(CONTENT_PREFIX) && source.endsWith(CONTENT_SUFFIX)) {
      return source.substring(CONTENT_PREFIX.length(), source.length() - CONTENT_SUFFIX.length());
    }
    return source;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@NotNull File workingDirectory, int debugPort) throws IOException {
    GeneralCommandLine commandLine = new GeneralCommandLine();

    commandLine.setWorkDirectory(workingDirectory);
    commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);

    commandLine.setExePath(myNodeInterpreterPath);
    commandLine.addParameter("--debug=" + debugPort);


    File script = NodeJsCodeLocator.getFileRelativeToJsDir(
      "node-core-modules/node-core-modules-loader.js");
    commandLine.addParameter(script.getAbsolutePath());

    commandLine.addParameters(NodeJsCoreModulesCatalog.INSTANCE.getPublicCoreModules());

    return commandLine;
  }

  @NotNull
  private static File createWorkingDirectory() throws IOException {
    return FileUtil.createTempDirectory("intellij-node-core-modules-", null, true);
  }
  
  /**
   * Opens its latch once the loader's ready line has appeared anywhere in the accumulated stdout.
   */
  private static class MyProcessListener extends ProcessAdapter {
    final private static String READY_MESSAGE = "@debugger: core modules has been loaded, ready for communication";
    final private StringBuffer myStdOutBuffer = new StringBuffer();
    final private CountDownLatch myReadyLatch = new CountDownLatch(1);

    @Override
    public void onTextAvailable(ProcessEvent event, Key outputType) {
      if (outputType == ProcessOutputTypes.STDOUT) {
        myStdOutBuffer.append(StringUtil.notNullize(event.getText()));
        if (isReady()) {
          myReadyLatch.countDown();
        }
      }
    }

    @Override
    public void processTerminated(ProcessEvent event) {
      LOG.info("Node core sources: process terminated with exit code " + event.getExitCode());
    }
    
    private boolean isReady() {
      return myStdOutBuffer.indexOf(READY_MESSAGE) >= 0;
    }
    
    /**
     * Waits at most 60 seconds; a timeout or interrupt is reported as an ExecutionException.
     */
    public boolean awaitReady() throws ExecutionException {
      try {
        final boolean ok = myReadyLatch.await(60, TimeUnit.SECONDS);
        if (!ok) {
          throw new ExecutionException("Cannot fetch core modules: timed out");
        }

        if (!isReady()) {
          throw new AssertionError("Not ready for core modules configuration");
        }
      } catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
      return false;
    }
  }
}
