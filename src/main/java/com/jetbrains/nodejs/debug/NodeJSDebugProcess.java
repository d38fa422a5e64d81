/*
 * Runs a Node.js debug session on top of the V8 debug process. Breakpoints are set either at once
 * or only at the first suspend, depending on the run profile. A hidden "any first line"
 * breakpoint, whose condition is loaded from testCondition.js, stops execution at script starts so
 * that each script's source map can be located. Suspends caused only by that breakpoint are
 * resumed silently. On disconnect a default process handler is destroyed, and for worker processes
 * the run tab is also removed shortly after termination.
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
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.ide.browsers.LocalFileUrl;
import com.intellij.ide.browsers.Url;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.io.URLUtil;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.javascript.debugger.Breakpoint;
import com.jetbrains.javascript.debugger.Script;
import com.jetbrains.javascript.debugger.SuspendContext;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSDebugProcess extends V8DebugProcess<NodeJSConnection> {
  private static final Pattern SOURCE_MAP_REFERENCE_PATTERN = Pattern.compile("[\r\n]//(?:@|#)[ \t]sourceMappingURL=[ \t]*(?:file://)?([^\r\n]*)\\s*(?:\\*/\\s*)?$");
  /**
   * Loaded once as UTF-8 on first use; an IOException surfaces as a RuntimeException at that
   * moment.
   */
  private static final NotNullLazyValue<String> ANY_BREAKPOINT_CONDITION = new NotNullLazyValue<String>() {
    @Override
    @NotNull
    protected String compute() {
      try {
        return FileUtil.loadTextAndClose(new InputStreamReader(NodeJSDebugProcess.class.getResourceAsStream("testCondition.js"), Charsets.UTF_8));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  };

  private final boolean delayedInitBreakpoints;
  /**
   * compareAndSet flips this once, so only the first suspend takes the synthetic-suspend path even
   * if suspends race.
   */
  private final AtomicBoolean firstSyntheticSuspendProcessed = new AtomicBoolean(false);

  public NodeJSDebugProcess(@NotNull XDebugSession session, @NotNull NodeJSConnection connection, @Nullable ExecutionResult executionResult) {
    this(session, connection, executionResult, new NodeJSFileFinder(session.getProject()), DefaultDebugExecutor.getDebugExecutorInstance());
  }

  public NodeJSDebugProcess(@NotNull XDebugSession session, @NotNull final NodeJSConnection connection, @Nullable ExecutionResult executionResult,
                            NodeJSFileFinder fileFinder, @NotNull final Executor executor) {
    super(session, fileFinder, connection, executionResult);

    NodeJSRemoteDebugConfiguration remoteConf = ObjectUtils.tryCast(session.getRunProfile(), NodeJSRemoteDebugConfiguration.class);
    final boolean isNodeWorkerProcess;
    // Without a remote debug configuration breakpoints are deferred to the first suspend; a remote
    // configuration defers them only for worker processes.
    if (remoteConf == null) {
      delayedInitBreakpoints = true;
      isNodeWorkerProcess = false;
    }
    else {
      isNodeWorkerProcess = remoteConf.isNodeWorkerProcess();
      delayedInitBreakpoints = isNodeWorkerProcess;
    }
    connection.addDebugListener(new DebugEventAdapter() {
      @Override
      public void disconnected() {
        ProcessHandler processHandler = getProcessHandler();
        // Only a DefaultDebugProcessHandler is destroyed here. For worker processes the
        // tab-removal listener is attached before destroyProcess so that it sees the termination
        // event.
        if (processHandler instanceof DefaultDebugProcessHandler) {
          if (isNodeWorkerProcess) {
            hideTabOnProcessTermination(session.getProject(), session.getRunContentDescriptor(), executor, processHandler);
          }
          processHandler.destroyProcess();
        }
      }
    }, this);
  }

  /**
   * Removes the run tab 100 ms after the handler terminates, posting to the UI thread with any
   * modality. The listener unregisters itself, so it acts only once.
   */
  private static void hideTabOnProcessTermination(@NotNull final Project project, @NotNull final RunContentDescriptor descriptor, @NotNull final Executor executor, @NotNull final ProcessHandler handler) {
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        handler.removeProcessListener(this);
        JobScheduler.getScheduler().schedule(new Runnable() {
          @Override
          public void run() {
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                ExecutionManager executionManager = ExecutionManager.getInstance(project);
                RunContentManager runContentManager = executionManager.getContentManager();
                //noinspection deprecation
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
  public String getBrowserName() {
    return "NodeJS";
  }

  @Nullable
  @Override
  public String getCurrentLocationUrl() {
    return null;
  }

  /**
   * IDE URLs are reduced to plain local paths, matching filesOnlyInLocalFileSystem returning true.
   */
  @Override
  protected Url getBreakpointFileUrl(String ideaUrl) {
    return new LocalFileUrl(VirtualFileManager.extractPath(ideaUrl));
  }

  @Override
  protected void initBreakpoints() {
    // In the deferred case nothing is set here; getSyntheticSuspend calls doInitBreakpoints at the
    // first suspend instead.
    if (!delayedInitBreakpoints) {
      super.initBreakpoints();
      setAnyFirstLineBreakpoint();
    }
  }

  @Nullable
  @Override
  protected SyntheticSuspendBreakpointInfo getSyntheticSuspend(@NotNull SuspendContext context, @NotNull Script script) {
    if (firstSyntheticSuspendProcessed.compareAndSet(false, true)) {
      if (delayedInitBreakpoints) {
        doInitBreakpoints();
      }

      XLineBreakpoint<?> breakpoint = null;
      if (script.getLine() == 0) {
        findSourceMap(script);
        if (context.getBreakpointsHit().isEmpty()) {
          Url url = script.getUrl();
          LOG.assertTrue(url != null, script);
          breakpoint = lineBreakpointManager.findTopFirstLineBreakpoint(url.toExternalForm());
        }
      }
      if (breakpoint == null) {
        breakpoint = lineBreakpointManager.findBreakpoint(context.getBreakpointsHit());
      }

      // synthetic suspend context - first breakpoint always comes from user, not from our anyFirstLine hidden breakpoint
      setAnyFirstLineBreakpoint();
      // If no user breakpoint explains the first suspend, execution resumes and the suspend is
      // hidden.
      if (breakpoint == null) {
        resume();
        return SyntheticSuspendBreakpointInfo.SKIP;
      }
      else {
        return new SyntheticSuspendBreakpointInfo(breakpoint);
      }
    }

    // On later suspends, hitting the hidden first-line breakpoint triggers a source-map lookup. If
    // it is the only breakpoint hit, execution resumes and the suspend is skipped; null means no
    // special handling.
    List<Breakpoint> breakpointsHit = context.getBreakpointsHit();
    for (Breakpoint breakpoint : breakpointsHit) {
      if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
        findSourceMap(script);
        if (breakpointsHit.size() == 1) {
          // only auto-breakpoint hit, just skip
          resume();
          return SyntheticSuspendBreakpointInfo.SKIP;
        }
        break;
      }
    }
    return null;
  }

  private void setAnyFirstLineBreakpoint() {
    lineBreakpointManager.setAnyFirstLineBreakpoint(true, ANY_BREAKPOINT_CONDITION.getValue());
  }

  private void findSourceMap(@Nullable Script script) {
    // A script that already has a source map is not parsed again.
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
      LOG.error(e);
      return;
    }

    Url sourceMapUrl = null;
    String sourceMapData = null;
    Matcher matcher = SOURCE_MAP_REFERENCE_PATTERN.matcher(source);
    // An inline data URI is decoded directly. Otherwise a relative path is resolved against the
    // script's directory, so "app.js.map" beside /p/app.js becomes /p/app.js.map after
    // canonicalisation.
    if (matcher.find()) {
      String url = matcher.group(1);
      if (url.isEmpty()) {
        return;
      }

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
        // todo http url?
        sourceMapUrl = new LocalFileUrl(FileUtil.toCanonicalPath(url));
      }
    }
    else {
      // Without a reference, a sibling "<name>.map" file is used only if its timestamp plus 100
      // reaches the script's. For example, with a script at 5000 a map at 4950 is accepted and one
      // at 4800 is rejected.
      VirtualFile file = scriptFile.getParent().findChild(scriptFile.getName() + ".map");
      //noinspection ConstantConditions
      if (file == null || file.getTimeStamp() + 100 < scriptFile.getTimeStamp()) {
        return;
      }

      sourceMapUrl = new LocalFileUrl(file.getPath());
    }

    // Exactly one of sourceMapUrl and sourceMapData is set here. A decoded map is attached to the
    // script and announced through sourceMapUpdated.
    SourceMap sourceMap = decodeSourceMap(sourceMapUrl, sourceMapData, script);
    if (sourceMap != null) {
      script.setSourceMap(sourceMap);
      sourceMapUpdated();
    }
  }
}
