/*
 * Copies the core-module sources out of a running Node.js interpreter and writes each one as a
 * file in an output directory. fetchSourcesSync starts node in a temporary working directory with
 * a debug port and a loader script that is passed the expected module names. It waits on
 * MyProcessListener until stdout shows the ready message, then attachDebuggerSync connects over
 * the V8 debug protocol on loopback, lists the scripts, strips the module wrapper and writes the
 * files. The process is terminated and the temp directory deleted in a finally block. All of this
 * blocks the caller, up to 60 s for readiness and 120 s for the script list.
 */
package com.jetbrains.nodejs.library;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ScriptRunnerUtil;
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
import com.intellij.webcore.util.CommandLineUtil;
import com.jetbrains.nodejs.util.NodeJsCodeLocator;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.v8.StandaloneHeadlessV8Vm;

/**
 * An instance will dump core node libraries from an instance of node into directory.
 * <p/>
 *       Use any node specified and instruct it to start with required parameters
 *       + connect to it via V8 debug protocol on an available port. Use debug protocol
 *         to list scripts avail.
 *       + in loop exclude all scripts starting with '_'; write the rest
 *         into directory
 */

public class NodeJsCoreSourcesFetchSession {
  private static final Logger LOG = Logger.getInstance(NodeJsCoreSourcesFetchSession.class);

  private static final String LOG_PREFIX = "Node.js code module sources";
  /**
   * Header and footer matched literally by refine after trimming; both must be present for
   * anything to be stripped.
   */
  private static final String CONTENT_PREFIX = "(function (exports, require, module, __filename, __dirname) { ";
  private static final String CONTENT_SUFFIX = "});";

  private final String myNodeInterpreterPath;
  private final File myOutputDir;
  /**
   * Read at construction and passed to the loader as arguments; empty if the bundled name list
   * could not be read.
   */
  private final List<String> myExpectedCoreModuleNames;

  public NodeJsCoreSourcesFetchSession(@NotNull String nodeInterpreterPath, @NotNull File outputDir) {
    myNodeInterpreterPath = nodeInterpreterPath;
    myOutputDir = outputDir;
    myExpectedCoreModuleNames = NodeCoreLibraryUtil.getCoreModuleNames();
  }

  /*
   * Starts a node.js process.
   * Attaches a v8 debug protocol client.
   * Fetches core modules sources and writes them to disk.
   * Destroys the node.js process.
   *
   * @throws IOException if fetch failure
   */
  public void fetchSourcesSync() throws IOException, ExecutionException {
    long startNanoTime = System.nanoTime();

    // Chosen once and used both for the --debug flag and for the loopback connect, so both sides
    // agree on the port.
    int debugPort = NetUtils.findAvailableSocketPort();

    File workingDirectory = createWorkingDirectory();
    GeneralCommandLine commandLine = createCommandLine(workingDirectory, debugPort);

    LOG.info(LOG_PREFIX + ": running " + commandLine.getCommandLineString());
    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine);

    MyProcessListener processListener = new MyProcessListener();
    // The listener is added before startNotify so stdout printed right after launch, including the
    // ready message, reaches the buffer.
    processHandler.addProcessListener(processListener);
    processHandler.startNotify();

    try {
      // On timeout this throws ExecutionException; the finally block below still kills the process
      // and removes the directory.
      processListener.awaitReady();

      attachDebuggerSync(debugPort);
    }
    finally {
      // Terminate and delete run whether or not an earlier step throws.
      terminateSync(processHandler);
      // the working directory is a temp directory, so remove it 'manually'
      FileUtil.delete(workingDirectory);
    }

    LOG.info(LOG_PREFIX + ": done in " + TimeoutUtil.getDurationMillis(startNanoTime));
  }

  private static void terminateSync(@NotNull OSProcessHandler processHandler) {
    // Allows 2000 ms for the process handler to terminate.
    ScriptRunnerUtil.terminateProcessHandler(processHandler, 2000, null);
  }

  private void attachDebuggerSync(int debugPort) throws IOException, ExecutionException {
    final StandaloneHeadlessV8Vm vm = StandaloneHeadlessV8Vm.create();
    InetSocketAddress addr = new InetSocketAddress(NetUtils.getLoopbackAddress(), debugPort);
    Promise<Void> openedPromise = vm.open(addr);

    // The latch turns the asynchronous promise callbacks into a blocking wait; it is counted down
    // only after the scripts are added, so reading the list after await sees every pair. Only done
    // handlers are attached, so if opening or listing fails the wait ends by the 120 s timeout.
    final CountDownLatch latch = new CountDownLatch(1);
    final List<Pair<String, String>> scripts = ContainerUtil.newArrayList();

    openedPromise.done(new Consumer<Void>() {
      @Override
      public void consume(Void aVoid) {
        Promise<List<Pair<String, String>>> scriptsPromise = vm.listScripts();
        scriptsPromise.done(new Consumer<List<Pair<String, String>>>() {
          @Override
          public void consume(List<Pair<String, String>> pairs) {
            scripts.addAll(pairs);
            latch.countDown();
          }
        });
      }
    });

    try {
      boolean success = latch.await(120, TimeUnit.SECONDS);
      if (!success) {
        throw new ExecutionException("Failed to fetch node core modules: timed out");
      }
    }
    catch (InterruptedException e) {
      throw new ExecutionException("Failed to fetch node core modules: interrupted");
    }

    for (Pair<String, String> pair : scripts) {
      String filename = pair.first;
      // Scripts whose name starts with an underscore are not written, e.g. "_linklist" is skipped
      // and "fs" is written.
      if (filename.startsWith("_")) {
        continue;
      }
      // The script name is used directly as the file name inside myOutputDir, and an existing file
      // is overwritten.
      File outFile = new File(myOutputDir, pair.first);
      String content = refine(pair.second);
      FileUtil.writeToFile(outFile, content);
    }
  }

  // Strips the module wrapper function around the source, if present
  private static String refine(@NotNull String src) {
    // Trimming first lets surrounding whitespace not break the match, e.g. "  (function (exports,
    // require, module, __filename, __dirname) { var a = 1;\n});" returns "var a = 1;\n"; source
    // without both parts comes back trimmed only.
    src = src.trim();
    if (src.startsWith(CONTENT_PREFIX) && src.endsWith(CONTENT_SUFFIX)) {
      return src.substring(CONTENT_PREFIX.length(), src.length() - CONTENT_SUFFIX.length());
    }
    return src;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@NotNull File workingDirectory, int debugPort) throws IOException {
    GeneralCommandLine commandLine = new GeneralCommandLine();

    commandLine.setWorkDirectory(workingDirectory);
    commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
    CommandLineUtil.configureShellEnvironment(commandLine, EnvironmentVariablesData.DEFAULT);
    commandLine.setExePath(myNodeInterpreterPath);
    // Node's --debug flag opens the V8 debugger listener on the chosen port that
    // attachDebuggerSync later connects to.
    commandLine.addParameter("--debug=" + debugPort);

    File script = NodeJsCodeLocator.getFileRelativeToJsDir("node-core-modules/node-core-modules-loader.js").toFile();
    commandLine.addParameter(script.getAbsolutePath());
    // The resulting command is the interpreter, the --debug flag, the loader script's absolute
    // path, then each expected module name in order.
    commandLine.addParameters(myExpectedCoreModuleNames);

    return commandLine;
  }

  @NotNull
  private static File createWorkingDirectory() throws IOException {
    // The true flag also schedules deletion on JVM exit, in addition to the explicit delete in
    // fetchSourcesSync.
    File tmpDirectory = FileUtil.createTempDirectory("intellij-node-core-modules-", null, true);
    return tmpDirectory;
  }

  private static class MyProcessListener extends ProcessAdapter {
    // printed to stdout once the core modules are loaded and node can be queried via the debug protocol
    private static final String READY_MESSAGE = "@debugger: core modules has been loaded, ready for communication";

    /**
     * Accumulates every stdout chunk because the ready message may arrive split across events;
     * StringBuffer is synchronized, as onTextAvailable runs on the output reader thread while
     * awaitReady reads from the caller.
     */
    private final StringBuffer myStdOutBuffer = new StringBuffer();
    private final CountDownLatch myReadyLatch = new CountDownLatch(1);

    @Override
    public void onTextAvailable(ProcessEvent event, Key outputType) {
      if (outputType == ProcessOutputTypes.STDOUT) {
        myStdOutBuffer.append(StringUtil.notNullize(event.getText()));

        // Searching the whole buffer each time finds a message split across chunks; further
        // countDown calls after a match leave the latch at zero.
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

    public boolean awaitReady() throws ExecutionException {
      try {
        // Waits up to 60 seconds; an interrupt while waiting is rethrown wrapped in
        // ExecutionException.
        boolean success = myReadyLatch.await(60, TimeUnit.SECONDS);
        if (!success) {
          throw new ExecutionException("Cannot fetch core modules: timed out");
        }
        if (!isReady()) {
          throw new AssertionError("Not ready for core modules configuration");
        }
        return false;
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
    }
  }
}
