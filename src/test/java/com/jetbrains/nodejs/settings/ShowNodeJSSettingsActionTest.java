/*
 * Runs the registered settings action through the host launcher and checks that it prints the
 * Node.js page, with the interpreter label and the version of the node found by the shell, shown
 * without its leading v.
 */
package com.jetbrains.nodejs.settings;

import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static com.jetbrains.nodejs.UiDriver.shell;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The registered action opens the Node.js settings page. */
class ShowNodeJSSettingsActionTest {
  @Test
  void actionOpensNodeJsPage(@TempDir Path folder) throws Exception {
    String output = captureOut(() -> Launcher.run(List.of("--project", folder.toString(), "action", "ShowNodeJSSettingsAction"), System.out));
    assertTrue(output.contains("[Node.js]\n  Node interpreter:"), output);
    assertTrue(output.contains("\n  " + shell("node -v").substring(1) + "\n"), output);
  }
}
