// Stands in for the host IDE's API: where a JavaScript VM stopped and the breakpoints that stopped it.
package com.jetbrains.javascript.debugger;

import java.util.List;

public interface SuspendContext {
  Script getScript();

  /** The line of the script's file, from 0. */
  int getLine();

  List<Breakpoint> getBreakpointsHit();
}
