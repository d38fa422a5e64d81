// Stands in for the host IDE's API: the JavaScript plug-in's messages that the built files use.
package com.intellij.lang.javascript;

import java.text.MessageFormat;
import java.util.Map;

public final class JavaScriptBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "rc.testDirectory.presentable.name", "Tests in ''{0}''",
    "rc.environmentVariables.label", "&Environment variables:",
    "rc.nodeOptions.label", "Node &options:",
    "rc.workingDirectory.label", "&Working directory:",
    "rc.workingDirectory.browseDialogTitle", "Select Working Directory");

  private JavaScriptBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(MESSAGES.getOrDefault(key, key), params);
  }
}
