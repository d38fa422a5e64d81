/*
 * Tests the Node.js run configuration in two ways. Some tests drive the launcher's run command
 * with key=value options and check the exit code and printed output of real runs. Others work on
 * the configuration object directly, checking that its options survive being written out and read
 * back, and that it follows its script or working directory when they move. launch always names
 * the temporary folder as project and NodeJSConfigurationType as what to run, and gathers all
 * printed text as UTF-8.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import host.Launcher;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeJsRunConfigurationTest {
  @TempDir
  Path dir;

  /**
   * One launch's exit code and all the text it printed.
   */
  private record Run(int exitCode, String output) {
  }

  /**
   * E.g. launch("js-file=app.js") runs "--project <dir> run NodeJSConfigurationType
   * js-file=app.js". The stream flushes on each write, so nothing printed is lost before the bytes
   * are read.
   */
  private Run launch(String... args) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    List<String> arguments = new ArrayList<>(List.of("--project", dir.toString(), "run", "NodeJSConfigurationType"));
    arguments.addAll(List.of(args));
    int exitCode = Launcher.run(arguments, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    return new Run(exitCode, bytes.toString(StandardCharsets.UTF_8));
  }

  /**
   * Each call makes a new template configuration from the type's default factory, so the saved and
   * loaded ones in a test are separate objects.
   */
  private NodeJsRunConfiguration newConfiguration(Project project) {
    return (NodeJsRunConfiguration)ConfigurationTypeUtil.findConfigurationType(NodeJSRunConfigurationType.class)
      .getDefaultConfigurationFactory().createTemplateConfiguration(project);
  }

  @Test
  void runsScriptWithArgumentsEnvironmentAndWorkingDirectory() throws IOException {
    // The script echoes its arguments joined by |, one environment variable and its working
    // directory, then exits with 3. That exit code shows the script's own code is passed through.
    Files.writeString(dir.resolve("app.js"), """
      console.log('args=' + process.argv.slice(2).join('|'));
      console.log('greeting=' + process.env.GREETING);
      console.log('cwd=' + process.cwd());
      process.exit(3);
      """);
    Path work = Files.createDirectory(dir.resolve("work"));
    // The script path is relative to the working directory: ../app.js from dir/work is dir/app.js.
    // The quotes keep "two three" as one argument, so the script sees one and two three.
    Run run = launch("js-file=../app.js", "application-parameters=one \"two three\"", "working-dir=" + work, "env:GREETING=hi");
    assertEquals(3, run.exitCode(), run.output());
    assertTrue(run.output().contains("args=one|two three"), run.output());
    assertTrue(run.output().contains("greeting=hi"), run.output());
    // process.cwd() reports the path with links resolved, so the expected path is resolved the
    // same way.
    assertTrue(run.output().contains("cwd=" + work.toRealPath()), run.output());
    assertTrue(run.output().contains("Process finished with exit code 3"), run.output());
    assertFalse(Files.exists(dir.resolve(".idea/deployment.xml")), "deployment settings left at their defaults are not written");
  }

  @Test
  void runsTypeScriptThroughTheBundledLoader() throws IOException {
    Files.writeString(dir.resolve("hello.ts"), "const who: string = process.argv[2];\nconsole.log(`hello ${who}`);\n");
    // The run itself gets no loader option, and the annotated TypeScript still prints hello world.
    Run run = launch("js-file=hello.ts", "application-parameters=world");
    assertEquals(0, run.exitCode(), run.output());
    assertTrue(run.output().contains("hello world"), run.output());
  }

  @Test
  void missingScriptEndsInTheConfigurationsOwnError() {
    Run run = launch("js-file=missing.js");
    assertEquals(1, run.exitCode());
    // The whole output is this one line, ending with the platform's line separator, and the exit
    // code is 1.
    assertEquals("Error running 'Node.js': JavaScript file not found: " + dir.resolve("missing.js") + System.lineSeparator(), run.output());
    // With no js-file option at all, a different message is printed.
    assertTrue(launch().output().contains("The JavaScript file is not specified"));
  }

  @Test
  void optionsSurviveSaveAndLoad() {
    Project project = Launcher.openProject(dir);
    NodeJsRunConfiguration configuration = newConfiguration(project);
    configuration.setNodeOptions("--trace-warnings");
    configuration.setInputPath("src/app.js");
    configuration.setWorkingDirectory("/tmp/work");
    configuration.setApplicationParameters("a b");
    configuration.setEnvData(EnvironmentVariablesData.create(Map.of("MODE", "dev"), false));
    configuration.setTypeScriptLoader(NodeJsRunConfiguration.TypeScriptLoader.NONE);
    // The configuration is written into a bare JDOM element, then read by a second configuration.
    Element saved = new Element("configuration");
    configuration.writeExternal(saved);

    NodeJsRunConfiguration loaded = newConfiguration(project);
    loaded.readExternal(saved);
    assertEquals("--trace-warnings", loaded.getNodeOptions());
    assertEquals("src/app.js", loaded.getInputPath());
    assertEquals("/tmp/work", loaded.getWorkingDirectory());
    assertEquals("a b", loaded.getApplicationParameters());
    assertEquals(EnvironmentVariablesData.create(Map.of("MODE", "dev"), false), loaded.getEnvData());
    assertEquals(NodeJsRunConfiguration.TypeScriptLoader.NONE, loaded.getTypeScriptLoader());
    Element savedAgain = new Element("configuration");
    loaded.writeExternal(savedAgain);
    XMLOutputter outputter = new XMLOutputter();
    // Both written forms must match as XML text, so a read then a write neither drops nor adds
    // anything.
    assertEquals(outputter.outputString(saved), outputter.outputString(savedAgain));
  }

  @Test
  void typeScriptWithoutLoaderIsLeftToNodeOptions() throws IOException {
    Files.writeString(dir.resolve("plain.ts"), "const n: number = 1;\n");
    // With the loader turned off, node is left to run the .ts file by itself, and the run ends
    // with exit code 1.
    Run run = launch("js-file=plain.ts", "typescript-loader=NONE");
    assertTrue(run.output().contains("Process finished with exit code 1"), run.output());
  }

  @Test
  void movedScriptIsFollowedByTheInputPath(@TempDir Path elsewhere) throws IOException, RuntimeConfigurationException {
    Project project = Launcher.openProject(dir);
    Path script = Files.writeString(dir.resolve("app.js"), "");
    NodeJsRunConfiguration configuration = newConfiguration(project);
    configuration.onNewConfigurationCreated();
    configuration.setInputPath("app.js");
    PsiManager psiManager = PsiManager.getInstance(project);
    // The listener is asked for with the script's PSI file; a configuration that runs that file
    // must give one.
    RefactoringElementListener listener = configuration.getRefactoringElementListener(psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(script)));
    assertNotNull(listener);
    Path moved = Files.move(script, Files.createDirectory(dir.resolve("lib")).resolve("app.js"));
    listener.elementMoved(psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(moved)));
    // After the move into lib the input path stays relative, and checkConfiguration passing shows
    // the path resolves.
    assertEquals("lib/app.js", configuration.getInputPath());
    configuration.checkConfiguration();
    // out of the working directory the script is kept by its absolute path
    Path movedOut = Files.move(moved, elsewhere.resolve("app.js"));
    listener.elementMoved(psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(movedOut)));
    // The existing listener keeps following the file on a second move.
    assertEquals(movedOut, configuration.findMainScriptPath());
    configuration.checkConfiguration();

    Path other = Files.writeString(dir.resolve("other.js"), "");
    // A file the configuration does not run gets no listener.
    assertNull(configuration.getRefactoringElementListener(psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(other))));
  }

  @Test
  void renamedWorkingDirectoryIsFollowed() throws IOException, RuntimeConfigurationException {
    Project project = Launcher.openProject(dir);
    Path work = Files.createDirectory(dir.resolve("work"));
    Files.writeString(work.resolve("app.js"), "");
    NodeJsRunConfiguration configuration = newConfiguration(project);
    configuration.setWorkingDirectory(work.toString());
    configuration.setInputPath("app.js");
    PsiManager psiManager = PsiManager.getInstance(project);
    // The listener here is for the working directory, which the relative input path app.js depends
    // on.
    RefactoringElementListener listener = configuration.getRefactoringElementListener(psiManager.findDirectory(LocalFileSystem.getInstance().findFileByNioFile(work)));
    Path renamed = Files.move(work, dir.resolve("server"));
    listener.elementRenamed(psiManager.findDirectory(LocalFileSystem.getInstance().findFileByNioFile(renamed)));
    // The input path stays app.js; the script is found again because the working directory now
    // points at server.
    assertEquals(renamed.resolve("app.js"), configuration.findMainScriptPath());
  }
}
