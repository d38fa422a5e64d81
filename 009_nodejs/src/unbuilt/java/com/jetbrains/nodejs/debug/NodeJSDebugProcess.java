/*
 * Adapts the shared V8 debug process to a launched Node.js program. It reuses the process handler
 * and console of the already started execution instead of creating its own, and it maps breakpoint
 * URLs to plain local paths. It also recognises the stop Node makes on the script's first line and
 * reports that stop as synthetic.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.chromeConnector.debugger.V8DebugProcess;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

import org.chromium.sdk.DebugContext;
import org.chromium.sdk.JavascriptVm;
import org.jetbrains.annotations.NotNull;

public class NodeJSDebugProcess extends V8DebugProcess<NodeJSConnection> {
  private final static Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.debug.NodeJSDebugProcess");
  private final ExecutionResult myExecutionResult;
  private boolean myFirstSuspend = true;

  public NodeJSDebugProcess(@NotNull XDebugSession session, @NotNull NodeJSConnection connectionManager, ExecutionResult executionResult) {
    super(session, new NodeJSFileFinder(session.getProject()), connectionManager);
    myExecutionResult = executionResult;
  }

  @Override
  public String getBrowserName() {
    return "NodeJS";
  }

  @Override
  public String getCurrentLocationUrl() {
    return null;
  }

  @Override
  public String getBreakpointFileUrl(XLineBreakpoint<XBreakpointProperties> breakpoint) {
    String url = super.getBreakpointFileUrl(breakpoint);
    return VfsUtil.urlToPath(url);
  }

  @Override
  protected ProcessHandler doGetProcessHandler() {
    return myExecutionResult.getProcessHandler();
  }

  @NotNull
  @Override
  public ExecutionConsole createConsole() {
    //TODO: create better console?
    return myExecutionResult.getExecutionConsole();
  }

  @Override
  protected boolean isSyntheticSuspend(DebugContext context, JavascriptVm javascriptVm) {
    // A suspend counts as the first-line stop only while no earlier suspend was reported as real,
    // the VM is in the NORMAL state and no breakpoint was hit.
    if (myFirstSuspend && context.getState() == DebugContext.State.NORMAL && context.getBreakpointsHit().isEmpty()) {
      LOG.debug("Resuming after suspend on the first line caused by --debug-brk parameter");
      return true;
    }
    // Once a real suspend is seen, no later suspend is treated as synthetic.
    myFirstSuspend = false;
    return false;
  }
}
