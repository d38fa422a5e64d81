/*
 * Tests the Node.js test runner run configuration end to end through FakeNpmRegistry.run. That
 * call takes a command ("run" or "edit"), the configuration type ID and key=value options, and
 * returns the printed output. Before each test, makeProject writes a package.json, a test folder
 * with one JavaScript file of four tests, and a node_modules link to the built tsx. Each run's
 * output starts with the exit code on its own line, then one line per test, then the process end
 * and a summary. The producer test opens the folder as a host project and asks the first
 * registered producer for configurations built from a file or folder element.
 */
package com.jetbrains.nodejs.testRunner;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.javascript.testing.runConfiguration.JsTestRunConfigurationProducer;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import host.FormFields;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Node's own test runner configuration run, edited and made from a context on a project with a test folder. */
class NodeJsTestRunnerTest {
  /** The tsx the build installs from the npm registry for the Node.js configuration's TypeScript runs. */
  private static final Path BUILD_TSX = Path.of("target", "classes", "js", "ts-file-loader", "node_modules").toAbsolutePath();

  @TempDir
  Path project;
  /**
   * Set by makeProject; the tests resolve their test files against it.
   */
  private Path tests;

  @BeforeEach
  void makeProject() throws IOException {
    // The producer test expects the working directory of produced configurations to be this
    // folder.
    Files.writeString(project.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\"}");
    tests = Files.createDirectories(project.resolve("test"));
    // Each of the four tests has a different outcome: adds passes, multiplies passes and prints a
    // line, divides fails because 6 / 2 is 3, not 4, and carries the message 'six halves', and
    // rounds is skipped, which gives the summary 2 passed, 1 failed, 1 ignored, 4 total.
    Files.writeString(tests.resolve("math.test.js"), """
      const test = require('node:test');
      const assert = require('node:assert');
      test('adds', () => assert.strictEqual(1 + 1, 2));
      test.describe('arith', () => {
        test.it('multiplies', () => { console.log('multiplying'); assert.strictEqual(2 * 3, 6); });
        test.it('divides', () => assert.strictEqual(6 / 2, 4, 'six halves'));
        test.it.skip('rounds', () => {});
      });
      """);
    // BUILD_TSX is resolved against the directory the JVM started in, so the build output must
    // exist there before the TypeScript run can find tsx through this link.
    Files.createSymbolicLink(project.resolve("node_modules"), BUILD_TSX);
  }

  /** Left out of the other runs: a newer node than the machine's runs TypeScript tests among all tests by itself. */
  private void writeTypeScriptTest() throws IOException {
    // Only the TypeScript and producer tests call this, so the all-tests run sees math.test.js
    // alone.
    Files.writeString(tests.resolve("greet.test.ts"), """
      import test from 'node:test';
      import assert from 'node:assert';
      const greet = (name: string): string => `hello ${name}`;
      test('greets', () => assert.strictEqual(greet('ts'), 'hello ts'));
      """);
  }

  @Test
  void runsAllTestsThenOneTestPickedByName() {
    // With only a working directory, the run covers every test in the folder, and the first line
    // is exit code 1 because divides fails.
    String all = run("working-dir=" + project);
    assertTrue(all.startsWith("1\n"), all);
    assertTrue(all.contains("passed  adds ("), all);
    assertTrue(all.contains("multiplying\n"), all);
    assertTrue(all.contains("passed  arith > multiplies ("), all);
    // The assertion message of a failed test follows its line, indented by eight spaces.
    assertTrue(all.contains("FAILED  arith > divides (") && all.contains("        six halves\n"), all);
    assertTrue(all.contains("ignored arith > rounds\n"), all);
    assertTrue(all.endsWith("Process finished with exit code 1\nTests: 2 passed, 1 failed, 1 ignored, 4 total\n"), all);

    // Scope TEST narrows the run to one file and one test name, so only adds runs, nothing under
    // arith is printed, and the exit code is 0.
    String one = run("working-dir=" + project, "scope-kind=TEST", "test-file=" + tests.resolve("math.test.js"), "test-names=adds");
    assertTrue(one.startsWith("0\n"), one);
    assertTrue(one.contains("passed  adds (") && !one.contains("arith"), one);
    assertTrue(one.endsWith("Process finished with exit code 0\nTests: 1 passed, 0 failed, 0 ignored, 1 total\n"), one);
  }

  @Test
  void runsTypeScriptTestFileThroughTsx() throws IOException {
    writeTypeScriptTest();
    // TypeScript with the TSX loader runs the .ts file through the tsx package reached by the
    // node_modules link.
    String output = run("working-dir=" + project, "scope-kind=TEST_FILE", "test-file=" + tests.resolve("greet.test.ts"),
                        "language=TYPE_SCRIPT", "typescript-loader=TSX");
    assertTrue(output.startsWith("0\npassed  greets ("), output);
    assertTrue(output.endsWith("Tests: 1 passed, 0 failed, 0 ignored, 1 total\n"), output);
  }

  @Test
  void missingTestFileOrFolderOrWorkingDirectoryStopsTheRun() {
    // A missing file, folder or working directory gives exit code 1 and a single error line, with
    // no test output.
    assertEquals("1\nError running 'Node.js Test Runner': Test file not found: " + tests.resolve("nope.test.js") + "\n",
                 run("working-dir=" + project, "scope-kind=TEST_FILE", "test-file=" + tests.resolve("nope.test.js")));
    assertEquals("1\nError running 'Node.js Test Runner': Test directory not found: " + project.resolve("spec") + "\n",
                 run("working-dir=" + project, "scope-kind=DIRECTORY", "test-directory=" + project.resolve("spec")));
    assertEquals("1\nError running 'Node.js Test Runner': Unspecified working directory\n", run());
  }

  @Test
  void producerMakesConfigurationsForTestFileAndFolder() throws IOException {
    writeTypeScriptTest();
    // Opening the folder as a host project makes its PSI files and directories available to the
    // producer.
    HostProject hostProject = Launcher.openProject(project);
    PsiManager psiManager = PsiManager.getInstance(hostProject);
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();

    // A JavaScript file gives a TEST_FILE scope named after the file, with the project as working
    // directory and JavaScript as language.
    NodeJsTestRunnerRunConfiguration forFile = produce(psiManager.findFile(fileSystem.findFileByNioFile(tests.resolve("math.test.js"))));
    assertEquals("math.test.js", forFile.getName());
    assertEquals(new JsTestRunScope.Builder().kind(JsTestRunScopeKind.TEST_FILE).testFilePath(tests.resolve("math.test.js").toString()).build(),
                 forFile.getSettings().getScope());
    assertEquals(project.toString(), forFile.getSettings().getWorkingDir());
    assertEquals(NodeJsTestRunnerLanguageSetting.JAVA_SCRIPT, forFile.getSettings().getLanguage());

    // Because the folder holds greet.test.ts, the folder configuration picks TypeScript with the
    // TSX loader.
    NodeJsTestRunnerRunConfiguration forFolder = produce(new PsiDirectory(hostProject, fileSystem.findFileByNioFile(tests)));
    assertEquals("Tests in 'test/'", forFolder.getName());
    assertEquals(new JsTestRunScope.Builder().kind(JsTestRunScopeKind.DIRECTORY).testDirectoryPath(tests.toString()).build(),
                 forFolder.getSettings().getScope());
    assertEquals(NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT, forFolder.getSettings().getLanguage());
    assertEquals(NodeJsTestRunnerTypeScriptLoader.TSX, forFolder.getSettings().getTypeScriptLoader());

    // The project root itself produces an ALL scope rather than a DIRECTORY scope.
    assertEquals(JsTestRunScopeKind.ALL,
                 produce(new PsiDirectory(hostProject, fileSystem.findFileByNioFile(project))).getSettings().getScope().getKind());
  }

  @Test
  void languageChosenInTheEditorIsWhatTheConfigurationSaves() {
    // The callback runs when the editor dialog opens: it fills the field after the "Node options:"
    // label and presses the default button.
    DialogWrapper.setHeadlessUser(dialog -> {
      FormFields.fieldAfterLabel(dialog.getContentPanel(), "Node options:").setText("--no-warnings");
      dialog.clickDefaultButton();
    });
    String output;
    try {
      output = FakeNpmRegistry.run(project, "edit", NodeJsTestRunnerRunConfigurationType.ID, "working-dir=" + project, "language=TYPE_SCRIPT",
                                   "typescript-loader=TSX");
    }
    finally {
      // Cleared in finally, so a failing edit call leaves no scripted dialog for later tests.
      DialogWrapper.setHeadlessUser(null);
    }
    // The editor shows the language and loader given as options, and the saved configuration also
    // holds the node option typed in the dialog.
    assertTrue(output.contains("  Language:\n  TypeScript\n  TypeScript loader:\n  tsx\n"), output);
    assertTrue(output.contains("node-options=\"--no-warnings\""), output);
    assertTrue(output.contains("language=\"TYPE_SCRIPT\"") && output.contains("typescript-loader=\"TSX\""), output);
  }

  /**
   * Prefixes the options with the "run" command and this configuration type's ID.
   */
  private String run(String... options) {
    List<String> args = new ArrayList<>(List.of("run", NodeJsTestRunnerRunConfigurationType.ID));
    args.addAll(List.of(options));
    return FakeNpmRegistry.run(project, args.toArray(String[]::new));
  }

  /**
   * Takes the first runConfigurationProducer entry of the plugin descriptor, so this relies on the
   * Node.js test runner producer being registered first; the cast relies on that as well.
   */
  private static NodeJsTestRunnerRunConfiguration produce(PsiElement context) {
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().entries("com.intellij.runConfigurationProducer").get(0);
    JsTestRunConfigurationProducer<?> producer = PluginDescriptor.newInstance(entry.className(), context.getProject());
    return (NodeJsTestRunnerRunConfiguration)producer.createConfigurationFromContext(new ConfigurationContext(context)).getConfiguration();
  }
}
