// Stands in for the host IDE's API: a breakpoint that a user set on a line of a file.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P> {
}
