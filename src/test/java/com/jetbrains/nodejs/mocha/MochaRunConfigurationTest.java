/*
 * Runs and edits the Mocha configuration through FakeNpmRegistry, with mocha made available by
 * linking the project's node_modules to packages that the build installed. The run test checks the
 * printed per-test outcomes, output order, failure message and totals. The check test expects each
 * precondition error in turn. The edit test stands in for a user who types into the dialog, then
 * checks the shown form and the saved XML.
 */
package com.jetbrains.nodejs.mocha;

import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import host.FormFields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Mocha configuration run and edited from the launcher on a project with mocha installed. */
class MochaRunConfigurationTest {
  /** The build installs mocha from the npm registry there (see pom.xml). */
  private static final Path TEST_PACKAGES = Path.of("target", "test-classes", "test-packages", "node_modules").toAbsolutePath();

  @TempDir
  Path project;

  @Test
  void runsTheTestFolderAndPrintsEachTestWithItsOutcome() throws IOException {
    installMocha();
    Path tests = Files.createDirectories(project.resolve("test"));
    // Two tests pass and one fails: 6 / 2 is 3, not 4, so its message "six halves" is printed.
    Files.writeString(tests.resolve("math.test.js"), """
      const assert = require('assert');
      describe('math', function () {
        it('adds', function () { assert.strictEqual(1 + 1, 2); });
        it('multiplies', function () { console.log('multiplying'); assert.strictEqual(2 * 3, 6); });
        it('divides', function () { assert.strictEqual(6 / 2, 4, 'six halves'); });
      });
      """);

    String output = FakeNpmRegistry.run(project, "run", "mocha-javascript-test-runner", "test-dir=" + tests);

    // The leading 1 is the exit code, which is nonzero because one test failed.
    assertTrue(output.startsWith("1\n"), output);
    assertTrue(output.contains("passed  math > adds ("), output);
    // A test's console output comes right before its outcome line.
    assertTrue(output.contains("multiplying\npassed  math > multiplies ("), output);
    assertTrue(output.contains("FAILED  math > divides ("), output);
    assertTrue(output.contains("        six halves\n"), output);
    // The counts match the three tests: two passed, one failed and none ignored.
    assertTrue(output.endsWith("Process finished with exit code 1\nTests: 2 passed, 1 failed, 0 ignored, 3 total\n"), output);
  }

  @Test
  void checksPackageThenTestDirectory() throws IOException {
    Path tests = Files.createDirectories(project.resolve("test"));
    // The package is checked first, so without mocha the test folder is not looked at.
    assertEquals("1\nError running 'Mocha': Please specify Mocha node package\n",
                 FakeNpmRegistry.run(project, "run", "mocha-javascript-test-runner", "test-dir=" + tests));
    installMocha();
    // Once mocha is installed, a missing folder gives the next error.
    assertEquals("1\nError running 'Mocha': Test directory does not exist\n",
                 FakeNpmRegistry.run(project, "run", "mocha-javascript-test-runner", "test-dir=" + project.resolve("spec")));
    // An existing regular file gives the third error; the folder check rejects anything but a
    // directory.
    assertEquals("1\nError running 'Mocha': Test directory is incorrect\n",
                 FakeNpmRegistry.run(project, "run", "mocha-javascript-test-runner",
                                     "test-dir=" + Files.writeString(tests.resolve("a.js"), "")));
  }

  @Test
  void testDirectoryTypedIntoTheEditorIsWhatTheConfigurationSaves() throws IOException {
    installMocha();
    DialogWrapper.setHeadlessUser(dialog -> {
      // The field is found by the label before it, and the typed value replaces the test-dir given
      // on the command line.
      FormFields.fieldAfterLabel(dialog.getContentPanel(), "Test directory:").setText("/work/spec");
      dialog.clickDefaultButton();
    });
    String output;
    try {
      output = FakeNpmRegistry.run(project, "edit", "mocha-javascript-test-runner", "test-dir=test", "env:DEBUG=mocha");
    }
    finally {
      DialogWrapper.setHeadlessUser(null);
    }
    // The form shows the detected package under node_modules and the test-dir option as given.
    assertTrue(output.contains("  Mocha node package:\n  " + project.resolve("node_modules/mocha") + "\n"), output);
    assertTrue(output.contains("  Test directory:\n  test\n"), output);
    assertTrue(output.contains("test-dir=\"/work/spec\""), output);
    assertTrue(output.contains("<env name=\"DEBUG\" value=\"mocha\" />"), output);
  }

  private void installMocha() throws IOException {
    // The link fails if node_modules already exists, so each test calls this at most once.
    Files.createSymbolicLink(project.resolve("node_modules"), TEST_PACKAGES);
  }
}
