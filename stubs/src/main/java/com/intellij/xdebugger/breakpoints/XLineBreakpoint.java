// Stands in for the host IDE's API: a breakpoint on a line.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P> {
  int getLine();
}
