/*
 * Fetches the source of Node.js core modules by starting a Node.js interpreter (local, or remote
 * when a remote context can be built) in debug mode on a loader script, waiting for its ready
 * message on stdout, then attaching a headless V8 debugger over the loopback debug port to list
 * every loaded script. Selected scripts are written into the output directory after their function
 * wrapper is stripped. `createCommandLine` has to run before cleanup because it sets the temp
 * working directory or the remote loader path, and cleanup deletes whichever was set.
 * `MyProcessListener` links the process output to the debugger step: nothing connects until the
 * ready message is seen.
 */
package com.jetbrains.nodejs.library;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.NodeLocalVersionsManager;
import com.intellij.javascript.nodejs.NodeRemoteTransfer;
import com.intellij.javascript.nodejs.library.NodeJsCoreModulesCatalog;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.Consumer;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.net.NetUtils;
import com.jetbrains.nodejs.execution.NodeRemoteContext;
import com.jetbrains.nodejs.util.NodeJsCodeLocator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.v8.StandaloneHeadlessV8VmKt;
import org.jetbrains.v8.V8Vm;

public class NodeJsCoreSourcesFetchSession {
  /**
   * Shares the configurator's logger, so fetch progress shows up under the same category.
   */
  private static final Logger LOG = NodeJsCoreLibraryConfigurator.LOG;
  /**
   * Closing text of the function wrapper around a core module's source; `refine` removes it only
   * when a matching prefix is also found.
   */
  private static final String CONTENT_SUFFIX = "});";

  private final Project myProject;
  private final String myNodeInterpreterPath;
  @NotNull private final File myOutputDir;
  @Nullable private final NodeRemoteContext myRemoteContext;

  /**
   * Set only by `createCommandLine` on the local path; deleted after a successful fetch.
   */
  private File myWorkingDirectory;
  /**
   * Set only by `createCommandLine` on the remote path; deleted on the remote host after a
   * successful fetch.
   */
  private String myRemoteFile;

  public NodeJsCoreSourcesFetchSession(Project project, @NotNull String nodeInterpreterPath, @NotNull File outputDir) {
    myProject = project;
    myNodeInterpreterPath = nodeInterpreterPath;
    myOutputDir = outputDir;

    // A failure to build a remote context is swallowed, and a null context makes every later step
    // treat the interpreter as local.
    NodeRemoteContext remoteContext = null;
    try {
      remoteContext = NodeRemoteContext.createContext(project, nodeInterpreterPath, null, NodeRemoteContext.NoPluginReaction.message);
    }
    catch (ExecutionException ignored) {
    }
    myRemoteContext = remoteContext;
  }

  public void fetchSourcesSync() throws IOException, ExecutionException {
    final long startNanoTime = System.nanoTime();
    // The same port goes into the `--debug=` argument and into the loopback address the debugger
    // connects to.
    final int debugPort = NetUtils.findAvailableSocketPort();
    final GeneralCommandLine commandLine = createCommandLine(debugPort);
    LOG.info("Running " + commandLine.getCommandLineString());

    final ProcessHandler handler;
    if (NodeLocalVersionsManager.isRemote(myNodeInterpreterPath)) {
      NodeJSRemoteInterpreterManager remoteManager = NodeJSRemoteInterpreterManager.getInstance();
      if (remoteManager != null) {
        try {
          // -1 is the value the remote run state passes when no runtime heap snapshot port is
          // wanted.
          handler = remoteManager.createProcessHandler(myProject, commandLine, myNodeInterpreterPath, debugPort, -1);
        } catch (InterruptedException e) {
          throw new ExecutionException(e);
        }
      } else {
        throw new ExecutionException(NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage());
      }
    }
    else {
      handler = new KillableColoredProcessHandler(commandLine);
    }

    // The listener is added before `startNotify` so that no stdout text, including the ready
    // message, arrives before it can be buffered.
    final MyProcessListener listener = new MyProcessListener();
    ((OSProcessHandler) handler).addProcessListener(listener);
    ((OSProcessHandler) handler).startNotify();

    // The process is always terminated, even when waiting or attaching throws; in that case the
    // cleanup below is not reached.
    try {
      listener.awaitReady();
      attachDebuggerSync(debugPort);
    }
    finally {
      terminateSync((OSProcessHandler) handler);
    }

    // Removes the loader copied to the remote host, or the local temp working directory, depending
    // on which one `createCommandLine` created.
    if (myRemoteContext != null) {
      myRemoteContext.getManager().getFileTransfer(myProject, myRemoteContext.getRemoteSdkAdditionalData()).deleteRemote(myRemoteFile);
    }
    else {
      FileUtil.delete(myWorkingDirectory);
    }
    LOG.info("Done in " + TimeoutUtil.getDurationMillis(startNanoTime) + " ms" + ", located in " + myOutputDir.getAbsolutePath());
  }

  private static void terminateSync(@NotNull OSProcessHandler processHandler) {
    // Gives the process up to 2000 ms to stop.
    ScriptRunnerUtil.terminateProcessHandler(processHandler, 2000, null);
  }

  private void attachDebuggerSync(int debugPort) throws IOException, ExecutionException {
    final Promise<V8Vm> vmPromise = StandaloneHeadlessV8VmKt.createStandaloneHeadlessV8Vm(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), debugPort));
    // Count is one: either the error consumer or a successful script listing releases it. A null
    // VM or a null list only logs, so the wait below then runs until it times out.
    final CountDownLatch latch = new CountDownLatch(1);
    final Ref<Throwable> errorRef = Ref.create();

    final Consumer<Throwable> errorConsumer = reason -> {
      // A null rejection reason is replaced so that a non-null `errorRef` always signals failure
      // after the wait.
      errorRef.set(reason != null ? reason : new Throwable("undefined error"));
      latch.countDown();
    };
    // Filled on the promise callback thread before the latch is released; the latch await makes
    // the list safe to read here afterwards.
    final List<Pair<String, String>> scripts = ContainerUtil.newArrayList();

    vmPromise.rejected(errorConsumer).processed(new Consumer<V8Vm>() {
      @Override
      public void consume(V8Vm vm) {
        if (vm != null) {
          LOG.info("Connected to V8 VM " + vm.getVmVersion());
          StandaloneHeadlessV8VmKt.listScripts(vm).rejected(errorConsumer).processed(new Consumer<List<? extends Pair<String, String>>>() {
            @Override
            public void consume(List<? extends Pair<String, String>> result) {
              if (result != null) {
                LOG.info("listed " + result.size() + " scripts");
                scripts.addAll(result);
                latch.countDown();
              }
              else {
                LOG.info("Cannot list scripts, see detailed error message");
              }
            }
          });
        }
        else {
          LOG.info("Cannot connect to V8 VM, see detailed error message");
        }
      }
    });

    try {
      // Waits at most 120 s for the connection and the script listing together.
      boolean success = latch.await(120, TimeUnit.SECONDS);
      if (!success) {
        throw new ExecutionException("Failed to fetch node core modules: timed out");
      }
    }
    catch (InterruptedException e) {
      throw new ExecutionException("Failed to fetch node core modules: interrupted");
    }

    Throwable error = errorRef.get();
    if (error != null) {
      throw new ExecutionException("Failed to fetch node core modules", error);
    }

    // Each pair is (script name, script source) as returned by `listScripts`.
    for (Pair<String, String> script : scripts) {
      String filename = script.getFirst();
      if (shouldSaveScript(filename)) {
        File outFile = new File(myOutputDir, script.first);
        String content = refine(script.second);
        FileUtil.writeToFile(outFile, content);
      }
    }
  }

  /**
   * Keeps only bare names. Names with '/' or '\' are rejected, names the catalog marks as included
   * core modules are always kept, and other names starting with '_' are dropped. For example,
   * "_x.js" is kept only if the catalog includes "_x", while "x.js" is always kept.
   */
  private static boolean shouldSaveScript(@NotNull String filename) {
    if (StringUtil.containsChar(filename, '/') || StringUtil.containsChar(filename, '\\')) {
      return false;
    }
    String moduleName = FileUtil.getNameWithoutExtension(filename);
    if (NodeJsCoreModulesCatalog.INSTANCE.isIncludedCoreModule(moduleName)) {
      return true;
    }
    if (filename.startsWith("_")) {
      return false;
    }
    return true;
  }

  /**
   * Strips the wrapper only when both the prefix and the "});" suffix are present; otherwise the
   * trimmed source is returned as is. Example: "(function (exports, require, module) {\n  var
   * a;\n});" yields "  var a;\n".
   */
  private static String refine(@NotNull String source) {
    source = source.trim();
    final String prefix = findPrefixToRemove(source);
    if (prefix != null && source.endsWith(CONTENT_SUFFIX)) {
      return source.substring(prefix.length(), source.length() - CONTENT_SUFFIX.length());
    }
    return source;
  }

  /**
   * Returns the text from the start through the opening brace and its trailing whitespace, up to
   * and including the first newline or up to the first code character on that line. It returns
   * null unless the source starts with "(function (", the parameters mention "require", and only
   * whitespace separates ')' from '{'.
   */
  @Nullable
  private static String findPrefixToRemove(@NotNull String source) {
    final String start = "(function (";
    if (!source.startsWith(start)) {
      return null;
    }
    int paramsStartInd = start.length();
    int paramsEndInd = source.indexOf(")", paramsStartInd);
    if (paramsEndInd == -1) {
      return null;
    }
    String params = source.substring(paramsStartInd, paramsEndInd);
    if (!params.contains("require")) {
      return null;
    }
    int openBraceInd = source.indexOf('{', paramsEndInd + 1);
    if (openBraceInd == -1) {
      return null;
    }
    String part = source.substring(paramsEndInd + 1, openBraceInd).trim();
    if (!part.isEmpty()) {
      return null;
    }
    // Scans the rest of the brace's line. A newline ends the prefix at the newline; a
    // non-whitespace character steps back one place so that the character is kept in the body.
    int lastPrefixCharInd = openBraceInd + 1;
    while (lastPrefixCharInd < source.length()) {
      final char ch = source.charAt(lastPrefixCharInd);
      if (ch == '\n') {
        break;
      }
      else if (!Character.isWhitespace(ch)) {
        --lastPrefixCharInd;
        break;
      }
      ++lastPrefixCharInd;
    }

    // Reached only when nothing but whitespace follows the brace.
    if (lastPrefixCharInd >= source.length()) {
      // strange file: no '});' suffix
      return null;
    }

    return source.substring(0, lastPrefixCharInd + 1);
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) throws IOException, ExecutionException {
    final GeneralCommandLine commandLine = new GeneralCommandLine();
    if (myRemoteContext == null) {
      myWorkingDirectory = createWorkingDirectory();
      commandLine.setWorkDirectory(myWorkingDirectory.getAbsolutePath());
    }
    else {
      commandLine.setWorkDirectory(myRemoteContext.getRemoteWorkingDirectory());
    }
    commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.setExePath(myRemoteContext == null ? myNodeInterpreterPath : myRemoteContext.getRemoteInterpreterPath());
    // stderr is merged into stdout, so the listener sees both streams as STDOUT.
    commandLine.setRedirectErrorStream(true);
    commandLine.addParameter("--debug=" + debugPort);
    File script = NodeJsCodeLocator.getFileRelativeToJsDir("node-core-modules/node-core-modules-loader.js");
    if (myRemoteContext != null) {
      NodeRemoteTransfer transfer = myRemoteContext.getManager().getFileTransfer(myProject, myRemoteContext.getRemoteSdkAdditionalData());
      myRemoteFile =
        transfer.copyToRemoteTmpFile(myRemoteContext.getRemoteWorkingDirectory(), "node-core-modules-loader.js", FileUtil.loadFile(script));
      commandLine.addParameter(myRemoteFile);
    }
    else {
      commandLine.addParameter(script.getAbsolutePath());
    }
    commandLine.addParameters(NodeJsCoreModulesCatalog.INSTANCE.getPublicCoreModules());
    return commandLine;
  }

  @NotNull
  private static File createWorkingDirectory() throws IOException {
    return FileUtil.createTempDirectory("intellij-node-core-modules-", null, true);
  }

  /**
   * Buffers stdout until the ready message appears, since the message may be split across chunks.
   * It then releases the latch and logs the buffered text once; later chunks are logged directly.
   * `StringBuffer` is used because `awaitReady` reads the buffer from another thread.
   */
  private static class MyProcessListener extends ProcessAdapter {
    private static final String READY_MESSAGE = "@debugger: core modules loaded, ready for communication";

    private final StringBuffer myStdOutBuffer = new StringBuffer();
    private final CountDownLatch myReadyLatch = new CountDownLatch(1);

    @Override
    public void onTextAvailable(ProcessEvent event, Key outputType) {
      if (outputType == ProcessOutputTypes.STDOUT) {
        final String text = StringUtil.notNullize(event.getText());
        // After the ready message is seen, output is no longer buffered.
        if (myReadyLatch.getCount() == 0L) {
          logOutput(text);
        }
        else {
          myStdOutBuffer.append(text);
          if (isReady()) {
            myReadyLatch.countDown();
            logOutput(myStdOutBuffer.toString());
          }
        }
      }
    }

    private static void logOutput(@NotNull String stdout) {
      LOG.info("[stdout] " + StringUtil.trimEnd(stdout, "\n"));
    }

    @Override
    public void processTerminated(ProcessEvent event) {
      LOG.info("Process terminated with exit code " + event.getExitCode());
    }

    private boolean isReady() {
      return myStdOutBuffer.indexOf(READY_MESSAGE) >= 0;
    }

    public boolean awaitReady() throws ExecutionException {
      try {
        // Allows 60 s for the loader to report readiness.
        boolean success = myReadyLatch.await(60, TimeUnit.SECONDS);
        if (!success) {
          throw new ExecutionException("Cannot fetch core modules: timed out");
        }
        // Double-checks the buffer once the latch has opened.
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
