// Stands in for the host IDE's API: how a debug process explains a stop of the VM: at the user's breakpoint, or SKIP when
// it has let the VM run on.
package com.intellij.chromeConnector.debugger;

import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

public class SyntheticSuspendBreakpointInfo {
  public static final SyntheticSuspendBreakpointInfo SKIP = new SyntheticSuspendBreakpointInfo(null);

  public SyntheticSuspendBreakpointInfo(XLineBreakpoint<?> breakpoint) {
  }
}
