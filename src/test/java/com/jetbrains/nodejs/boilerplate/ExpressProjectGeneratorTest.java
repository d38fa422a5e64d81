/*
 * Runs the new-project wizard's Express generator against a local npm registry. express-generator
 * is published there in two versions, with an "express" command backed by a small script. The test
 * checks the created files and that the generated app runs under node. The system path property
 * points the host at a temporary folder and is cleared after each test.
 */
package com.jetbrains.nodejs.boilerplate;

import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Express generator, from the new-project wizard, makes an app with express-generator served on 127.0.0.1. */
class ExpressProjectGeneratorTest {
  /**
   * The command script takes its last argument as the target folder and writes package.json and an
   * app.js that prints every other argument. With "--force" and a folder it prints "made with
   * --force".
   */
  private static final String CLI = "const fs = require('fs'), path = require('path');\n"
                                     + "const dir = process.argv[process.argv.length - 1];\n"
                                     + "fs.writeFileSync(path.join(dir, 'package.json'), JSON.stringify({name: 'app', version: '0.0.0', private: true}));\n"
                                     + "fs.writeFileSync(path.join(dir, 'app.js'), 'console.log(' + JSON.stringify('made with ' + process.argv.slice(2, -1).join(' ')) + ')');\n";

  @AfterEach
  void clearSettings() {
    // Cleared so the temporary system folder does not leak into later tests.
    System.clearProperty("host.system.path");
  }

  @Test
  void createsAnAppThatRunsWithNode(@TempDir Path folder, @TempDir Path packs, @TempDir Path system) throws Exception {
    System.setProperty("host.system.path", system.toString());
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      // Both versions carry a bin entry mapping "express" to the script, packed as
      // bin/express-cli.js.
      registry.publish("express-generator", List.of("4.15.0", "4.16.1"), packs, ",\"bin\":{\"express\":\"./bin/express-cli.js\"}",
                       Map.of("bin/express-cli.js", CLI));
      Path app = folder.resolve("app");
      String output = FakeNpmRegistry.run(folder, "new-project", "Node.js Express App", app.toString());
      // The run's first output line is exit code 0, and the log must list app.js and a
      // package-lock.json.
      assertTrue(output.startsWith("0\n") && output.contains("created app.js\n") && output.contains("created package-lock.json\n"), output);
      Process node = new ProcessBuilder("node", "app.js").directory(app.toFile()).redirectErrorStream(true).start();
      // The app's output shows the generator passed only --force before the target folder.
      assertEquals("made with --force\n", new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      assertEquals(0, node.waitFor());
    }
  }
}
