// Stands in for the host IDE's API: the project's runs; the host publishes their start and end on this topic.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {
  public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);
}
