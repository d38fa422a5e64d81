/*
 * Checks how NodePathManager builds its folder list from NODE_PATH in the default Node.js run
 * configuration. Entries resolve against that configuration's working directory. The list is
 * cached until dropCache is called, so each change to the configuration needs dropCache before
 * paths() shows it.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NodePathManagerTest {
  @TempDir
  Path dir;

  private static List<String> paths(NodePathManager manager) {
    return manager.getNodePaths().stream().map(VirtualFile::getPath).toList();
  }

  @Test
  void nodePathOfTheDefaultConfigurationResolvesAgainstItsWorkingDirectory() throws IOException {
    Project project = Launcher.openProject(dir);
    Path lib = Files.createDirectories(dir.resolve("work/lib"));
    Path shared = Files.createDirectories(dir.resolve("shared"));
    NodeJsRunConfiguration defaults = NodeJsRunConfiguration.getDefaultRunConfiguration(project);
    defaults.setWorkingDirectory(dir.resolve("work").toString());
    // The value has an empty entry between the colons and a folder, missing, that doesn't exist.
    // Only work/lib and the absolute shared folder come back, in their order.
    defaults.setEnvData(EnvironmentVariablesData.create(Map.of("NODE_PATH", "lib::missing:" + shared), true));
    NodePathManager manager = project.getService(NodePathManager.class);

    assertEquals(List.of(lib.toString(), shared.toString()), paths(manager));

    defaults.setEnvData(EnvironmentVariablesData.create(Map.of("NODE_PATH", ""), true));
    assertEquals(List.of(lib.toString(), shared.toString()), paths(manager), "kept until the cache is dropped");
    manager.dropCache();
    assertEquals(List.of(), paths(manager), "an empty NODE_PATH of the configuration wins over the environment");

    defaults.setEnvData(EnvironmentVariablesData.create(Map.of("NODE_PATH", "lib"), true));
    // lib exists under dir/work, but with the relative working directory work it is not found.
    defaults.setWorkingDirectory("work");
    manager.dropCache();
    assertEquals(List.of(), paths(manager), "a relative working directory resolves nothing");
  }
}
