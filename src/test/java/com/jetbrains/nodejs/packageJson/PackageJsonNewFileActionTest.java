/*
 * Runs the launcher's package.json action twice on the same folder. The first run must create the
 * file from the template, naming the package after the project folder. The second run must be
 * refused with exit code 1, because the folder now holds a package.json.
 */
package com.jetbrains.nodejs.packageJson;

import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** New package.json, performed as the registered action on a folder of the project view. */
class PackageJsonNewFileActionTest {
  @Test
  void createsPackageJsonFromTheTemplateOnlyWhereNoneIs(@TempDir Path project) throws IOException {
    Path folder = Files.createDirectories(project.resolve("web"));
    // The launcher prints the created path with forward slashes, so the expected path is converted
    // the same way; on a system whose separator is a backslash the two texts would otherwise
    // differ.
    assertEquals("created " + folder.resolve("package.json").toString().replace('\\', '/') + "\n", run(project, "web", 0));
    String text = Files.readString(folder.resolve("package.json"));
    assertTrue(text.contains("\"name\": \"" + project.getFileName() + "\""), text);
    // The same folder now already holds package.json, so the action is not offered there and the
    // run ends with exit code 1 instead of writing the file again.
    assertEquals("action NodeJS.PackageJsonNewFile is not offered here\n", run(project, "web", 1));
  }

  /**
   * Passes the project root, the action id and the folder to the launcher, captures everything it
   * prints as UTF-8, checks the exit code and returns only the printed text.
   */
  private static String run(Path project, String folder, int expectedExitCode) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int exitCode = Launcher.run(List.of("--project", project.toString(), "action", "NodeJS.PackageJsonNewFile", folder),
                                new PrintStream(bytes, true, StandardCharsets.UTF_8));
    assertEquals(expectedExitCode, exitCode);
    return bytes.toString(StandardCharsets.UTF_8);
  }
}
