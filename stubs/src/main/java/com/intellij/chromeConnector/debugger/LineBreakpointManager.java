// Stands in for the host IDE's API: the line breakpoints of a debug process; there is no editor here to set one, so it
// holds none, and no engine sets the hidden breakpoint on every script's first line.
package com.intellij.chromeConnector.debugger;

import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.javascript.debugger.Breakpoint;

import java.util.List;

public class LineBreakpointManager {
  public XLineBreakpoint<?> findTopFirstLineBreakpoint(String url) {
    return null;
  }

  public XLineBreakpoint<?> findBreakpoint(List<Breakpoint> breakpoints) {
    return null;
  }

  public void setAnyFirstLineBreakpoint(boolean enabled, String condition) {
  }

  public boolean isAnyFirstLineBreakpoint(Breakpoint breakpoint) {
    return false;
  }
}
