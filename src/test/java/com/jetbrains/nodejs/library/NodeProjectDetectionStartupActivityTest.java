package com.jetbrains.nodejs.library;

import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A4: opening a Node.js project runs the startup activities, which offer a library for node_modules. */
class NodeProjectDetectionStartupActivityTest {
  @Test
  void openingNodeProjectNotifies(@TempDir Path folder) throws Exception {
    Files.createDirectory(folder.resolve("node_modules"));
    Files.writeString(folder.resolve("package.json"), "{}");
    String output = captureOut(() -> Launcher.openProject(folder));
    assertTrue(output.contains("[Node.js Project Detector] INFORMATION: Node.js project detected"), output);
  }

  @Test
  void nodeModulesWithoutPackageJsonIsNoNodeProject(@TempDir Path folder) throws Exception {
    Files.createDirectory(folder.resolve("node_modules"));
    String output = captureOut(() -> Launcher.openProject(folder));
    assertFalse(output.contains("Node.js project detected"), output);
  }
}
