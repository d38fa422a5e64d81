package com.jetbrains.nodejs.debug;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G1: a Node.js run configuration run with the Debug executor. */
class NodeJSDebugRunnerTest {
  @TempDir
  Path dir;

  @Test
  void nodeStartsOnTheDebugPortAndTheDebuggerConnectsThere() throws Exception {
    Files.writeString(dir.resolve("app.js"), "console.log('running');\ndebugger;\nconsole.log('past the debugger statement');\n");

    DebugRun run = new DebugRun(dir, "NodeJSConfigurationType", "js-file=app.js", "interpreter=" + DebugRun.oldNode());
    Matcher listening = run.waitFor("Debugger listening on port (\\d+)");
    run.waitFor("Connected to \\S+:" + listening.group(1) + "\n");
    // the stop at the first line (--debug-brk) is let run on, the one at the debugger statement is shown
    run.waitFor("Paused at " + dir.toRealPath().resolve("app.js") + ":2\n");
    assertTrue(run.output().contains("running\n"), run.output());

    assertEquals(143, run.stop(), "Stop ends node");
    assertFalse(run.output().contains("past the debugger statement"), run.output());
    assertTrue(run.output().endsWith("Debug session 'Node.js' stopped\n"), run.output());
  }
}
