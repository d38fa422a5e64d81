// Stands in for the host IDE's API: a way to run a configuration (run, debug, ...).
package com.intellij.execution;

public abstract class Executor {
  public abstract String getId();
}
