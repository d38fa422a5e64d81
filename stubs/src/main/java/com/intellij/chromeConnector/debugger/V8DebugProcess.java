// Stands in for the host IDE's API: the debug process of a V8 VM, with no engine: it asks its subclass about each stop of
// the VM (which may let it run on) and prints where the VM paused; Stop closes the connection.
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.connection.DebugEventAdapter;
import com.intellij.chromeConnector.connection.impl.V8ConnectionImpl;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.ide.browsers.LocalFileUrl;
import com.intellij.ide.browsers.Url;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.javascript.debugger.Script;
import com.jetbrains.javascript.debugger.SuspendContext;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;
import host.TextConsoleView;

public abstract class V8DebugProcess<C extends V8ConnectionImpl<?>> extends XDebugProcess implements Disposable {
  protected static final Logger LOG = Logger.getInstance(V8DebugProcess.class);

  protected final DebuggableFileFinder finder;
  protected final LineBreakpointManager lineBreakpointManager = new LineBreakpointManager();
  private final C myConnection;
  private final ExecutionResult myExecutionResult;
  private final ProcessHandler myProcessHandler;

  protected V8DebugProcess(XDebugSession session, DebuggableFileFinder finder, C connection, ExecutionResult executionResult) {
    super(session);
    this.finder = finder;
    myConnection = connection;
    myExecutionResult = executionResult;
    myProcessHandler = executionResult == null ? new DefaultDebugProcessHandler() : executionResult.getProcessHandler();
    connection.addDebugListener(new DebugEventAdapter() {
      @Override
      public void suspended(SuspendContext context) {
        if (getSyntheticSuspend(context, context.getScript()) != SyntheticSuspendBreakpointInfo.SKIP) {
          new TextConsoleView().print("Paused at " + context.getScript() + ":" + (context.getLine() + 1) + "\n",
                                      ConsoleViewContentType.SYSTEM_OUTPUT);
        }
      }
    }, this);
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  @Override
  public ExecutionConsole createConsole() {
    return myExecutionResult == null ? new TextConsoleView() : myExecutionResult.getExecutionConsole();
  }

  @Override
  public void sessionInitialized() {
    initBreakpoints();
  }

  @Override
  public void stop() {
    myConnection.detachAndClose(() -> Disposer.dispose(this));
  }

  @Override
  public void dispose() {
  }

  public boolean filesOnlyInLocalFileSystem() {
    return false;
  }

  public String getBrowserName() {
    return null;
  }

  public String getCurrentLocationUrl() {
    return null;
  }

  protected Url getBreakpointFileUrl(String ideaUrl) {
    return new LocalFileUrl(ideaUrl);
  }

  protected void initBreakpoints() {
    doInitBreakpoints();
  }

  /** Sets the user's line breakpoints in the VM; there are none here. */
  protected void doInitBreakpoints() {
  }

  /** Null: the stop is the user's to see. */
  protected SyntheticSuspendBreakpointInfo getSyntheticSuspend(SuspendContext context, Script script) {
    return null;
  }

  public void resume() {
    myConnection.getVm().resume();
  }

  /** The source map in a data: URI; there is no source map decoder here. */
  protected String decodeSourceMapDataUri(String url) {
    return null;
  }

  /** The source map of the script from the map file or the data; there is no source map decoder here. */
  protected SourceMap decodeSourceMap(Url sourceMapUrl, String sourceMapData, Script script) {
    return null;
  }

  protected void sourceMapUpdated() {
  }
}
