// Stands in for the host IDE's API: a JavaScript VM that a debugger is connected to.
package com.jetbrains.javascript.debugger;

public interface Vm {
  /** Lets the stopped VM run on. */
  void resume();

  /** Ends the debugger's connection; the VM runs on. */
  void detach();
}
