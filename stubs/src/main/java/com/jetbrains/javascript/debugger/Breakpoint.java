// Stands in for the host IDE's API: a breakpoint set in a JavaScript VM.
package com.jetbrains.javascript.debugger;

public interface Breakpoint {
}
