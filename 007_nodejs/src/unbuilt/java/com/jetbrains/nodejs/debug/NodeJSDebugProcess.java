/*
 * Drives a Node.js debugging session on top of the V8 debug process. The constructor swaps in a
 * script manager whose add and remove calls do nothing, and decides from the run profile whether
 * breakpoint setup waits for the first suspend. On the first synthetic suspend it sets the
 * breakpoints, picks the breakpoint to report, and arms a conditional "any first line" breakpoint.
 * Later suspends caused only by that breakpoint trigger a source-map lookup and resume at once.
 * Source maps come from a trailing sourceMappingURL comment, which may hold a path or a data URI,
 * or else from a fresh sibling ".map" file.
 */
package com.jetbrains.nodejs.debug;

import com.google.common.base.Charsets;
import com.intellij.chromeConnector.connection.DebugEventAdapter;
import com.intellij.chromeConnector.debugger.SyntheticSuspendBreakpointInfo;
import com.intellij.chromeConnector.debugger.V8DebugProcess;
import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.javascript.debugger.impl.JSDebugProcess;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.LocalFileUrl;
import com.intellij.util.ObjectUtils;
import com.intellij.util.UriUtil;
import com.intellij.util.Url;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.javascript.debugger.Breakpoint;
import com.jetbrains.javascript.debugger.Script;
import com.jetbrains.javascript.debugger.SuspendContext;
import com.jetbrains.javascript.debugger.scripts.ScriptInfo;
import com.jetbrains.javascript.debugger.scripts.ScriptManager;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
public final class NodeJSDebugProcess extends V8DebugProcess<NodeJSConnection> {
  private static final Pattern SOURCE_MAP_REFERENCE_PATTERN = Pattern.compile("[\r\n]//(?:@|#)[ \t]sourceMappingURL=[ \t]*(?:file://)?([^\r\n]*)\\s*(?:\\*/\\s*)?$");

  /**
   * The condition text is read once, as UTF-8, from the testCondition.js resource beside this
   * class on the first getValue call. An IOException is rethrown unchecked to that caller.
   */
  private static final NotNullLazyValue<String> ANY_BREAKPOINT_CONDITION = new NotNullLazyValue<String>() {
    @NotNull
    @Override
    protected String compute() {
      String s;
      try {
        s = FileUtil.loadTextAndClose(new InputStreamReader(NodeJSDebugProcess.class.getResourceAsStream("testCondition.js"), Charsets.UTF_8));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
      //noinspection ConstantConditions
      return s;
    }
  };

  /**
   * When true, initBreakpoints does nothing at attach time and doInitBreakpoints runs on the first
   * synthetic suspend instead.
   */
  private final boolean delayedInitBreakpoints;
  /**
   * compareAndSet on this flag lets exactly one suspend run the one-time setup, even if two
   * suspends race.
   */
  private final AtomicBoolean firstSyntheticSuspendProcessed = new AtomicBoolean();

  public NodeJSDebugProcess(@NotNull final XDebugSession session, @NotNull NodeJSConnection connection,
      @Nullable ExecutionResult executionResult, @NotNull NodeJSFileFinder fileFinder, @NotNull final Executor executor) {
    //noinspection ConstantConditions
    super(session, fileFinder, connection, executionResult);

    // The field is looked up by name on JSDebugProcess. If the lookup or the set fails, only a
    // warning is logged and the inherited manager stays in place.
    try {
      Field scriptManagerField = JSDebugProcess.class.getDeclaredField("scriptManager");
      scriptManagerField.setAccessible(true);

      // replace the script manager with one that doesn't keep added or removed scripts
      scriptManagerField.set(this, new ScriptManager(this) {
        @Override
        public void addScript(@NotNull ScriptInfo info) {
        }

        @Override
        public void removeScript(@NotNull ScriptInfo script) {
        }
      });
    }
    catch (Throwable e) {
      LOG.warn(e);
    }

    // Only remote attach configurations can mark the target as a worker process. A local run is
    // never a worker and always delays breakpoint setup.
    final boolean isNodeWorkerProcess;
    NodeJSRemoteDebugConfiguration remoteConf = ObjectUtils.tryCast(session.getRunProfile(), NodeJSRemoteDebugConfiguration.class);
    if (remoteConf == null) {
      // local
      delayedInitBreakpoints = true;
      isNodeWorkerProcess = false;
    }
    else {
      // remote
      delayedInitBreakpoints = isNodeWorkerProcess = remoteConf.isNodeWorkerProcess();
    }

    // On disconnect, only a DefaultDebugProcessHandler is destroyed. For a worker process, the
    // tab-hiding listener is added before destroyProcess so that it is present when termination
    // fires.
    connection.addDebugListener(new DebugEventAdapter() {
      @Override
      public void disconnected() {
        final ProcessHandler processHandler = getProcessHandler();
        if (processHandler instanceof DefaultDebugProcessHandler) {
          if (isNodeWorkerProcess) {
            hideTabOnProcessTermination(getSession().getProject(), getSession().getRunContentDescriptor(), executor, processHandler);
          }
          processHandler.destroyProcess();
        }
      }
    }, this);
  }

  /**
   * The listener removes itself on the first termination. It waits 100 ms on the shared scheduler,
   * then removes the run tab on the UI thread with any modality, so the tab is closed even while a
   * modal dialog is open.
   */
  private static void hideTabOnProcessTermination(@NotNull final Project project, @NotNull final RunContentDescriptor descriptor,
                                                  @NotNull final Executor executor, @NotNull final ProcessHandler handler) {
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        handler.removeProcessListener(this);
        final ScheduledExecutorService scheduler = JobScheduler.getScheduler();
        scheduler.schedule(new Runnable() {
          @Override
          public void run() {
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                ExecutionManager executionManager = ExecutionManager.getInstance(project);
                final RunContentManager runContentManager = executionManager.getContentManager();
                runContentManager.removeRunContent(executor, descriptor);
              }
            }, ModalityState.any());
          }
        }, 100, TimeUnit.MILLISECONDS);
      }
    });
  }

  @Override
  public boolean filesOnlyInLocalFileSystem() {
    return true;
  }

  @Override
  @Nullable
  public Url getCurrentLocationUrl() {
    return null;
  }

  @NotNull
  @Override
  protected Url getBreakpointFileUrl(String ideaUrl) {
    return new LocalFileUrl(VirtualFileManager.extractPath(ideaUrl));
  }

  @Override
  protected void initBreakpoints() {
    // Runs only for remote non-worker targets. In every other case the same setup happens in
    // getSyntheticSuspend.
    if (!delayedInitBreakpoints) {
      super.initBreakpoints();
      setAnyFirstLineBreakpoint();
    }
  }

  @Nullable
  @Override
  protected SyntheticSuspendBreakpointInfo getSyntheticSuspend(@NotNull SuspendContext context, @NotNull Script script) {
    // The first suspend after attach: breakpoints are set now, and the breakpoint to show is
    // chosen.
    if (firstSyntheticSuspendProcessed.compareAndSet(false, true)) {
      doInitBreakpoints();
      XLineBreakpoint<?> breakpoint = null;
      if (script.getLine() == 0) {
        findSourceMap(script);
        // if context.getBreakpointsHit() is not empty, we use it
        if (context.getBreakpointsHit().isEmpty()) {
          breakpoint = lineBreakpointManager.findTopFirstLineBreakpoint(script.getUrl().toExternalForm());
        }
      }

      if (breakpoint == null) {
        breakpoint = lineBreakpointManager.findBreakpoint(context.getBreakpointsHit());
      }

      // Armed after the first suspend so that later scripts also stop at their first line and get
      // their source maps resolved.
      setAnyFirstLineBreakpoint();

      //noinspection ConstantConditions
      if (breakpoint == null) {
        // Nothing of the user's matched, so the synthetic stop is hidden by resuming and returning
        // SKIP.
        resume();
        return SyntheticSuspendBreakpointInfo.SKIP;
      }
      else {
        return new SyntheticSuspendBreakpointInfo(breakpoint);
      }
    }
    else {
      // Later suspends: if the any-first-line breakpoint is among the hits, the map is loaded. The
      // stop is skipped only when it is the sole hit; with other hits present, the loop breaks and
      // null is returned.
      for (Breakpoint breakpoint : context.getBreakpointsHit()) {
        if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
          findSourceMap(script);
          if (context.getBreakpointsHit().size() == 1) {
            resume();
            return SyntheticSuspendBreakpointInfo.SKIP;
          }
          break;
        }
      }
    }
    return null;
  }

  private void setAnyFirstLineBreakpoint() {
    lineBreakpointManager.setAnyFirstLineBreakpoint(true, ANY_BREAKPOINT_CONDITION.getValue());
  }

  private void findSourceMap(@Nullable Script script) {
    // Returns early for a null script or one that already has a map, so a repeated first-line stop
    // does not reload it.
    if (script == null || script.getSourceMap() != null) {
      return;
    }

    VirtualFile scriptFile = finder.findFile(script, getSession().getProject());
    if (scriptFile == null) {
      return;
    }
    String source;
    try {
      source = VfsUtilCore.loadText(scriptFile);
    }
    catch (IOException e) {
      // A read failure is logged and no map is attached.
      LOG.error(e);
      return;
    }

    Url sourceMapUrl = null;
    String sourceMapData = null;
    Matcher matcher = SOURCE_MAP_REFERENCE_PATTERN.matcher(source);
    if (matcher.find()) {
      String url = matcher.group(1);
      if (url.isEmpty()) {
        return;
      }

      // An inline data URI is decoded to map text. If decoding yields null, the lookup ends.
      if (UriUtil.isDataUri(url)) {
        sourceMapData = decodeSourceMapDataUri(url);
        if (sourceMapData == null) {
          return;
        }
      }
      else {
        // A relative reference is resolved against the script's directory and then canonicalized.
        // For example, script dir "/p/lib" and "../maps/a.map" give "/p/maps/a.map".
        if (!FileUtil.isAbsolute(url)) {
          url = scriptFile.getParent().getPath() + '/' + url;
        }
        sourceMapUrl = new LocalFileUrl(FileUtil.toCanonicalPath(url, '/'));
      }
    }
    else {
      // With no reference, "<name>.map" beside the script is used only if its timestamp is at most
      // 100 lower than the script's. For example, map 1000 against script 1150 is rejected (1100 <
      // 1150), while script 1100 is accepted.
      VirtualFile file = scriptFile.getParent().findChild(scriptFile.getName() + ".map");
      if (file == null || file.getTimeStamp() + 100 < scriptFile.getTimeStamp()) {
        return;
      }

      sourceMapUrl = new LocalFileUrl(file.getPath());
    }

    // Exactly one of sourceMapUrl and sourceMapData is non-null here. The map is registered only
    // if decoding succeeds.
    SourceMap sourceMap = decodeSourceMap(sourceMapUrl, sourceMapData, script);
    if (sourceMap != null) {
      sourceMapFound(script, sourceMap);
    }
  }
}
