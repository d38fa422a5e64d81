/*
 * Checks two Node.js run features through the host launcher: the run line marker contributor,
 * which should give a marker only to scratch files that can be run, and the usage collector
 * extension, which reports facts about a run configuration's main file and interpreter. Each test
 * opens a project in the JUnit temporary folder. The psiFile helper writes each file to disk
 * before the test asks the plugin's first registered extension about it. The scratch root comes
 * from the host.scratches system property, so it is set before the project opens and cleared after
 * each test.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.nodejs.execution.NodeRunConfigurationTypeCollectorExtension;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class NodeJsRunMarkersAndStatisticsTest {
  @TempDir
  Path dir;

  @AfterEach
  void clearScratches() {
    // Clearing the property here keeps one test's scratch root from carrying over into later tests
    // in the same JVM.
    System.clearProperty("host.scratches");
  }

  /**
   * Writes a one-line script at the path, creating any missing parent folders, then looks the file
   * up through the local file system so the returned PSI matches what is on disk; writing the same
   * path again, as the marker test does for scratch.ts, just rewrites it.
   */
  private PsiFile psiFile(Project project, Path path) throws IOException {
    Files.createDirectories(path.getParent());
    Files.writeString(path, "console.log(1)\n");
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
  }

  @Test
  void runMarkerIsOnRunnableScratchFilesOnly() throws IOException {
    // This must be set before openProject and before ScratchUtil.getScratchesRoot is used, because
    // the scratch files below are placed under that root.
    System.setProperty("host.scratches", dir.resolve("scratches").toString());
    Project project = Launcher.openProject(dir);
    List<RunLineMarkerContributor> contributors = PluginDescriptor.getInstance().getExtensions("com.intellij.runLineMarkerContributor");
    RunLineMarkerContributor contributor = contributors.get(0);

    RunLineMarkerContributor.Info info = contributor.getInfo(psiFile(project, ScratchUtil.getScratchesRoot().resolve("scratch.ts")));
    assertNotNull(info);
    assertEquals("Run 'scratch.ts'", info.getTooltipProvider().invoke(psiFile(project, ScratchUtil.getScratchesRoot().resolve("scratch.ts"))));
    // A declaration file, a plain text file and a TypeScript file outside the scratch root all get
    // no marker, while the ordinary scratch.ts does.
    assertNull(contributor.getInfo(psiFile(project, ScratchUtil.getScratchesRoot().resolve("types.d.ts"))));
    assertNull(contributor.getInfo(psiFile(project, ScratchUtil.getScratchesRoot().resolve("notes.txt"))));
    assertNull(contributor.getInfo(psiFile(project, dir.resolve("app.ts"))));
  }

  @Test
  void usageStatisticsDescribeTheMainFileAndNode() throws IOException {
    Project project = Launcher.openProject(dir);
    // The main file has to exist on disk, because the file type and scratch fields are only
    // reported for an existing file, as the missing.js case below shows.
    psiFile(project, dir.resolve("main.ts"));
    NodeJsRunConfiguration configuration = (NodeJsRunConfiguration)ConfigurationTypeUtil.findConfigurationType(NodeJSRunConfigurationType.class)
      .getDefaultConfigurationFactory().createTemplateConfiguration(project);
    // The path is relative and resolves against the project folder dir, where main.ts was written.
    configuration.setInputPath("main.ts");
    NodeRunConfigurationTypeCollectorExtension extension =
      (NodeRunConfigurationTypeCollectorExtension)PluginDescriptor.getInstance().getExtensions("com.intellij.runConfigurationUsageCollectorExtension").get(0);

    // The pairs are keyed by field name, and toMap throws on a duplicate key, so this also checks
    // that each field is reported only once.
    Map<String, Object> data = extension.getAdditionalUsageData(configuration).stream()
      .collect(Collectors.toMap(pair -> pair.getField().getName(), EventPair::getData));
    assertEquals(NodeJsRunFileType.TS, data.get("file_type"));
    assertEquals(NodeJsRunConfiguration.TypeScriptLoader.BUNDLED, data.get("typescript_loader"));
    assertEquals(false, data.get("is_scratch"));
    assertEquals(configuration.getInterpreter().getVersionSync().getMajor(), data.get("node_version_major"));

    // When the main file does not exist, only the interpreter's major version is still reported
    // and all the file-related fields are dropped.
    configuration.setInputPath("missing.js");
    assertEquals(List.of("node_version_major"), extension.getAdditionalUsageData(configuration).stream().map(pair -> pair.getField().getName()).toList());
  }
}
