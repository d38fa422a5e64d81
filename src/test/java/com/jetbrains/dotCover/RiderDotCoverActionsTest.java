/*
 * Each check starts the stub launcher as a separate process with HOST_OS_NAME set, then compares
 * its exit code and what it printed. The context and session cover actions pass the unit test list
 * to the backend. The solution actions are refused with exit code 1, even on Windows. SaveAll
 * reaches the backend on Windows and prints nothing on Linux.
 */
package com.jetbrains.dotCover;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The cover-unit-tests actions and the save listener, run from the launcher as a user does. Coverage is offered on a Windows
 * host only, so the launcher runs in a process of its own that is told the host's system.
 */
class RiderDotCoverActionsTest {
  /**
   * Two comma-separated names. The backend's output counts them (2) and lists them joined by ", ".
   */
  private static final String TESTS = "Tests.CalculatorTests.Adds,Tests.CalculatorTests.Subtracts";

  @Test
  void coverActionsHandTheirContextToTheBackendWhereTheyAreOffered(@TempDir Path project) throws Exception {
    assertEquals(".NET backend: CoverTestsInCurrentContext from the editor on 2 unit tests: Tests.CalculatorTests.Adds, Tests.CalculatorTests.Subtracts\n",
                 launch(project, "Windows", 0, "action", "RiderUnitTestCoverContextAction", "--unit-tests", TESTS));
    assertEquals(".NET backend: CoverAllTestsFromCurrentSession from the unit tests tool window on 2 unit tests: Tests.CalculatorTests.Adds, Tests.CalculatorTests.Subtracts\n",
                 launch(project, "Windows", 0, "action", "RiderUnitTestCoverCurrentSessionTwAction", "--unit-tests", TESTS));
    // Refused on Windows as well, so the exit code is 1.
    assertEquals("action RiderUnitTestCoverSolutionAction is not offered here\n",
                 launch(project, "Windows", 1, "action", "RiderUnitTestCoverSolutionAction"));
    assertEquals("action RiderUnitTestCoverSolutionTwAction is not offered here\n",
                 launch(project, "Linux", 1, "action", "RiderUnitTestCoverSolutionTwAction", "--unit-tests", TESTS));
  }

  @Test
  void savingAllTellsTheBackendOnlyWhereCoverageIsOffered(@TempDir Path project) throws Exception {
    assertEquals(".NET backend: coverage: the IDE saved its documents\n", launch(project, "Windows", 0, "action", "SaveAll"));
    // On Linux nothing is printed and the exit code stays 0.
    assertEquals("", launch(project, "Linux", 0, "action", "SaveAll"));
  }

  private static String launch(Path project, String hostSystem, int expectedExitCode, String... arguments) throws IOException, InterruptedException {
    // The launcher path is resolved against the working directory, so the tests must run where
    // stubs/launcher exists.
    List<String> command = new ArrayList<>(List.of(Path.of("stubs/launcher").toAbsolutePath().toString(), "--project", project.toString()));
    command.addAll(List.of(arguments));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().put("HOST_OS_NAME", hostSystem);
    // The error stream goes to the test's console, so it never mixes into the output being
    // compared.
    Process process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // All output is read before waitFor, so a child that fills its pipe cannot block the wait.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The printed output becomes the failure message when the exit code differs.
    assertEquals(expectedExitCode, process.waitFor(), output);
    // A run that fails must print something saying why.
    assertFalse(output.isEmpty() && expectedExitCode != 0);
    return output;
  }
}
