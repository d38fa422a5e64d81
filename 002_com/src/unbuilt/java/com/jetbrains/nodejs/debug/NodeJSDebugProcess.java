/*
 * Adapts the V8 debug process to Node.js by deciding when breakpoints are set, hiding node's
 * startup suspend, finding source maps for loaded scripts, and closing the run tab of worker
 * processes once they end. For non-remote configurations, initBreakpoints does nothing.
 * Breakpoints are instead set on the first suspend that getSyntheticSuspend handles, and an atomic
 * flag limits that handling to one run. Both paths then install an any-first-line breakpoint whose
 * condition is loaded from a class resource. Later hits on that breakpoint trigger a source-map
 * lookup for the script and are resumed silently when no other breakpoint was hit.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.chromeConnector.debugger.SyntheticSuspendBreakpointInfo;
import com.intellij.chromeConnector.debugger.V8DebugProcess;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.javascript.debugger.JsFileUtil;
import com.jetbrains.nodejs.run.NodeJSFilter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.sourcemap.SourceMap;

public final class NodeJSDebugProcess extends V8DebugProcess<VmConnection> {

  private static final Pattern SOURCE_MAP_REFERENCE_PATTERN =
    Pattern.compile("[\r\n]//(?:@|#)[ \t]sourceMappingURL=[ \t]*(?:file://)?([^\r\n]*)\\s*(?:\\*/\\s*)?$");

  /**
   * Condition script text, read lazily from the resource testCondition.js beside this class and
   * attached to the any-first-line breakpoint.
   */
  private static final NotNullLazyValue<String> ANY_BREAKPOINT_CONDITION = JsFileUtil.createClassResourceLoader(NodeJSDebugProcess.class, "testCondition.js");

  /**
   * True unless the run profile is a NodeJSRemoteDebugConfiguration; when true, breakpoint setup
   * waits for the first suspend.
   */
  private final boolean delayedInitBreakpoints;
  /**
   * Flips from false to true exactly once, so the first-suspend branch of getSyntheticSuspend runs
   * a single time even if suspend events race.
   */
  private final AtomicBoolean firstSyntheticSuspendProcessed = new AtomicBoolean();
  private final Executor myExecutor;

  public NodeJSDebugProcess(@NotNull XDebugSession session,
                            @NotNull VmConnection connection,
                            @Nullable ExecutionResult executionResult,
                            @NotNull NodeJSFileFinder fileFinder,
                            @NotNull Executor executor) {
    super(session, fileFinder, connection, executionResult);

    myExecutor = executor;
    NodeJSRemoteDebugConfiguration remoteConf = ObjectUtils.tryCast(
      session.getRunProfile(), NodeJSRemoteDebugConfiguration.class);
    delayedInitBreakpoints = remoteConf == null;
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    NodeJSRemoteDebugConfiguration remoteConf = ObjectUtils.tryCast(
      getSession().getRunProfile(), NodeJSRemoteDebugConfiguration.class);
    // Only remote configurations flagged as node worker processes get their run tab removed when
    // the process terminates.
    if (remoteConf != null && remoteConf.isNodeWorkerProcess()) {
      hideTabOnProcessTermination();
    }
  }

  private void hideTabOnProcessTermination() {
    final Project project = getSession().getProject();
    final RunContentDescriptor descriptor = getSession().getRunContentDescriptor();
    final ProcessHandler handler = getProcessHandler();
    // An already terminated process is handled directly instead of through a listener; otherwise
    // the listener removes itself so the tab is hidden once.
    if (handler.isProcessTerminated()) {
      hideTab(project, descriptor, myExecutor);
    } else {
      handler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(ProcessEvent event) {
          handler.removeProcessListener(this);
          hideTab(project, descriptor, myExecutor);
        }
      });
    }
  }

  private static void hideTab(@NotNull final Project project,
                              @NotNull final RunContentDescriptor descriptor,
                              @NotNull final Executor executor) {
    // Removal is posted to the UI thread with ModalityState.any(), so it runs even while a modal
    // dialog is open.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        ExecutionManager executionManager = ExecutionManager.getInstance(project);
        RunContentManager runContentManager = executionManager.getContentManager();
        runContentManager.removeRunContent(executor, descriptor);
      }
    }, ModalityState.any());
  }

  @Override
  public boolean filesOnlyInLocalFileSystem() {
    return true;
  }

  @Nullable
  @Override
  public Url getCurrentLocationUrl() {
    return null;
  }

  @NotNull
  @Override
  protected Url getBreakpointFileUrl(@NotNull String ideaUrl) {
    // Drops the IDE URL scheme and builds a plain local file URL from the remaining path.
    Url url = Urls.newLocalFileUrl(VirtualFileManager.extractPath(ideaUrl));
    return url;
  }

  // for non-remote configurations breakpoints are initialized on the first suspend instead
  @Override
  protected void initBreakpoints(boolean initSessionBreakpoints) {
    // Sets the breakpoint immediately in remote mode. The any-first-line breakpoint is added only
    // when doInitBreakpoints returns true.
    if (!delayedInitBreakpoints && doInitBreakpoints(initSessionBreakpoints)) {
      setAnyFirstLineBreakpoint();
    }
  }

  // this method calls when remote vm suspended
  // node is always suspended on start, but there is no any additional event, so, first suspend event is useless for us
  @Nullable
  @Override
  protected SyntheticSuspendBreakpointInfo getSyntheticSuspend(@NotNull SuspendContext context, @NotNull final Script script) {
    if (firstSyntheticSuspendProcessed.compareAndSet(false, true)) {
      // in case of delayed initStart here will be processed pending line breakpoints
      doInitBreakpoints(true);

      XLineBreakpoint breakpoint = null;
      if (script.getLine() == 0) {
        findSourceMap(script);
        if (context.getBreakpointsHit().isEmpty()) {
          breakpoint = lineBreakpointManager.findTopFirstLineBreakpoint(script.getUrl().toExternalForm());
        }
      }

      // Otherwise the stop is attributed to the first user line breakpoint among those the VM
      // reported hit.
      if (breakpoint == null) {
        breakpoint = ContainerUtil.getFirstItem(lineBreakpointManager.findBreakpoints(context.getBreakpointsHit()));
      }

      // now set first line breakpoint
      setAnyFirstLineBreakpoint();
      // With no user breakpoint to show, execution resumes and SKIP keeps the startup stop hidden
      // from the session.
      if (breakpoint == null) {
        resume();
        return SyntheticSuspendBreakpointInfo.SKIP;
      }
      return new SyntheticSuspendBreakpointInfo((XLineBreakpoint<?>)breakpoint);
    }

    // On later suspends, a hit on the any-first-line breakpoint is used only to load the script's
    // source map. If it was the sole hit, execution resumes and the suspend is skipped. Otherwise
    // null lets the other breakpoints be handled normally.
    for (Breakpoint breakpoint : context.getBreakpointsHit()) {
      if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
        findSourceMap(script);

        if (context.getBreakpointsHit().size() == 1) {
          resume();
          return SyntheticSuspendBreakpointInfo.SKIP;
        }
        else {
          return null;
        }
      }
    }

    return null;
  }

  private void setAnyFirstLineBreakpoint() {
    lineBreakpointManager.setAnyFirstLineBreakpoint(true, ANY_BREAKPOINT_CONDITION.getValue());
  }

  // locates the source map via the sourceMappingURL comment or a sibling ".map" file
  private void findSourceMap(@Nullable Script script) {
    // Returns early when a map is already attached, so repeated first-line hits on the same script
    // do not reload it.
    if (script == null || script.getSourceMap() != null) {
      return;
    }

    VirtualFile scriptFile = findFile(script);
    if (scriptFile == null) {
      return;
    }

    String source;
    try {
      // Reads the whole script text; a read failure is logged and no map is attached.
      source = VfsUtilCore.loadText(scriptFile);
    }
    catch (IOException e) {
      LOG.error(e);
      return;
    }

    String sourceMapData = null;
    Url sourceMapUrl = null;
    Matcher matcher = SOURCE_MAP_REFERENCE_PATTERN.matcher(source);
    if (matcher.find()) {
      String url = matcher.group(1);
      if (url.isEmpty()) {
        return;
      }

      // A data URI carries the map inline and is decoded here, while any other value is treated as
      // a file path. For example, with script /p/out/app.js and URL "../maps/app.js.map", the path
      // becomes /p/out/../maps/app.js.map, which is canonicalized to /p/maps/app.js.map.
      if (URLUtil.isDataUri(url)) {
        sourceMapData = decodeSourceMapDataUri(url);
        if (sourceMapData == null) {
          return;
        }
      }
      else {
        if (!FileUtil.isAbsolute(url)) {
          url = scriptFile.getParent().getPath() + '/' + url;
        }
        sourceMapUrl = Urls.newLocalFileUrl(FileUtil.toCanonicalPath(url, '/'));
      }
    }
    else {
      // the map file must not be older than the script (with a 100 ms tolerance)
      VirtualFile file = scriptFile.getParent().findChild(scriptFile.getName() + ".map");
      // Example: a map stamped 1000 with a script stamped 1050 passes (1100 ≥ 1050), but a script
      // stamped 1200 rejects the map.
      if (file == null || (file.getTimeStamp() + 100 < scriptFile.getTimeStamp())) {
        return;
      }
      sourceMapUrl = Urls.newLocalFileUrl(file);
    }

    // Exactly one of sourceMapUrl and sourceMapData is non-null at this point, depending on which
    // branch ran.
    SourceMap sourceMap = decodeSourceMap(sourceMapUrl, sourceMapData, script);
    if (sourceMap != null) {
      sourceMapFound(script, sourceMap);
    }
  }

  @Override
  protected boolean isLibraryFile(@NotNull Script script) {
    // node core modules are referenced by bare name
    return NodeJSFileFinder.isModuleName(script.getUrl().getPath()) || super.isLibraryFile(script);
  }

  @Override
  protected void configureConsoleFilers(@NotNull LanguageConsoleView console) {
    // Console output goes through NodeJSFilter, built for the session's project.
    console.addMessageFilter(new NodeJSFilter(getSession().getProject()));
  }
}
