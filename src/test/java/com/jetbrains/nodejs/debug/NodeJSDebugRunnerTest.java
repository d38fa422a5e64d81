package com.jetbrains.nodejs.debug;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A Node.js run configuration run with the Debug executor. */
class NodeJSDebugRunnerTest {
  @TempDir
  Path dir;

  @Test
  void nodeStartsOnTheDebugPortAndTheDebuggerConnectsThere() throws Exception {
    // the script reaches its debugger statement once its file has been edited
    Files.writeString(dir.resolve("app.js"), """
      console.log('running');
      // a line that the edit drops
      var wait = setInterval(function () {
        if (require('fs').existsSync(__dirname + '/edited')) {
          clearInterval(wait);
          debugger;
          console.log('past the debugger statement');
        }
      }, 50);
      """);

    // The old node announces "Debugger listening on port N", which gives the port to check.
    DebugRun run = new DebugRun(dir, "NodeJSConfigurationType", "js-file=app.js", "interpreter=" + DebugRun.oldNode());
    Matcher listening = run.waitFor("Debugger listening on port (\\d+)");
    // The debugger must connect to the very port that node announced.
    run.waitFor("Connected to \\S+:" + listening.group(1) + "\n");
    run.waitFor("running\n");
    // edited on disk after node loaded it and the debugger read it at the first stop: the line above goes
    Path app = dir.toRealPath().resolve("app.js");
    Files.writeString(app, Files.readString(app).replace("// a line that the edit drops\n", ""));
    // The interval only reaches the debugger statement once this file exists.
    Files.createFile(dir.resolve("edited"));
    // the stop at the first line (--debug-brk) is let run on, the one at the debugger statement is shown on the document's line
    run.waitFor("Paused at " + app + ":5\n");

    // 143 is 128 + 15, a process ended by SIGTERM, so Stop ends node rather than detaching.
    assertEquals(143, run.stop(), "Stop ends node");
    assertFalse(run.output().contains("past the debugger statement"), run.output());
    assertTrue(run.output().endsWith("Debug session 'Node.js' stopped\n"), run.output());
  }
}
