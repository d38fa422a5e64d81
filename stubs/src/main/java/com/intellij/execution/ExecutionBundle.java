// Stands in for the host IDE's API: the host's execution messages that the plug-in shows.
package com.intellij.execution;

import java.text.MessageFormat;
import java.util.Map;

public final class ExecutionBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "remote.interpreter.cannot.load.interpreter.message", "Cannot load the interpreter: {0} connections are not supported",
    "remote.interpreter.cannot.load.interpreter.title", "Cannot Load Interpreter");

  private ExecutionBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(MESSAGES.getOrDefault(key, key), params);
  }
}
