/*
 * Attaches the Node.js Remote Debug session to a node process that the test starts with --debug,
 * and checks that a run configuration attaches to a worker its script forks. It also checks what
 * happens when the target cannot be reached, and that host and port are kept through XML save and
 * load and through the editor dialog. Each test drives a DebugRun by configuration type and
 * key=value options, then waits for lines in its output. For a pause, DebugRun must report the
 * file as it was after node rewrote it.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.execution.RunManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import host.FormFields;
import host.Launcher;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Node.js Remote Debug attaches to a node started with --debug; workers that a debugged script forks are attached. */
class NodeJSRemoteDebugTest {
  @TempDir
  Path dir;

  /**
   * Binding port 0 lets the system choose a free port, and closing the socket releases it, so
   * nothing listens there until node or the test opens it.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void attachesToNodeOnTheDebugPort() throws Exception {
    int port = freePort();
    // once node has loaded it, the script drops its first line from its file; it stops once the debugger is attached, and the
    // pause is shown on the edited file's line
    Files.writeString(dir.resolve("server.js"), """
      // a line that goes
      var fs = require('fs');
      fs.writeFileSync(__filename, fs.readFileSync(__filename, 'utf8').replace('// a line that goes\\n', ''));
      setInterval(function () { if (fs.existsSync(__dirname + '/attached')) { debugger; } }, 200);
      """);
    // Node is started outside the session, so Stop only detaches and the finally block has to end
    // it.
    Process node = new ProcessBuilder(DebugRun.oldNode().toString(), "--debug=" + port, "server.js").directory(dir.toFile()).start();
    try {
      DebugRun run = new DebugRun(dir, "NodeJSRemoteDebug", "host=127.0.0.1", "debug-port=" + port);
      run.waitFor("Connected to \\S+:" + port + "\n");
      Files.createFile(dir.resolve("attached"));
      run.waitFor("Paused at " + dir.toRealPath().resolve("server.js") + ":3\n");

      // Detaching from the remote node exits with 0, while Stop on a launched node gives 143.
      assertEquals(0, run.stop());
      assertTrue(run.output().endsWith("Disconnected\nDebug session 'Node.js Remote Debug' stopped\n"), run.output());
      assertTrue(node.isAlive(), "the debugger detaches; node runs on");
    }
    finally {
      node.destroy();
    }
  }

  @Test
  void portWhereNothingListensOrHostThatIsUnknownEndsInTheConnectionError() throws Exception {
    // The free port has nothing listening, so the connect is refused and the session ends without
    // Stop.
    DebugRun run = new DebugRun(dir, "NodeJSRemoteDebug", "host=127.0.0.1", "debug-port=" + freePort());

    assertEquals(0, run.exitCode(), "the session ends without Stop");
    assertTrue(run.output().contains(": Connection refused\nDebug session 'Node.js Remote Debug' stopped\n"), run.output());

    // A host under .invalid never resolves. The pattern accepts the started line or its absence,
    // because the lookup can fail before the session is set up.
    run = new DebugRun(dir, "NodeJSRemoteDebug", "host=nohost.invalid", "debug-port=5870");
    assertEquals(0, run.exitCode(), "the session ends without Stop");
    // the lookup may fail before the session is set up, which then starts and stops at once
    run.waitFor("Unsupported version: nohost\\.invalid\n(Debug session 'Node.js Remote Debug' started\n)?Debug session 'Node.js Remote Debug' stopped\n");
  }

  @Test
  void workerAnnouncingItsDebugPortIsAttachedAndItsTabClosesWhenItEnds() throws Exception {
    int workerPort = freePort();
    // node announces the master's own port too (on the stderr that the worker shares), which is not attached a second time
    Files.writeString(dir.resolve("master.js"), """
      require('child_process').fork(__dirname + '/worker.js', [], {execArgv: ['--debug=' + process.argv[2]]});
      """);
    Files.writeString(dir.resolve("worker.js"), """
      setInterval(() => require('fs').existsSync(__dirname + '/stop-worker') && process.exit(0), 100);
      """);

    // The parameter reaches master.js as process.argv[2], which becomes the forked worker's
    // --debug port.
    DebugRun run = new DebugRun(dir, "NodeJSConfigurationType", "js-file=master.js", "application-parameters=" + workerPort,
                                "interpreter=" + DebugRun.oldNode());
    // The worker gets a session of its own, named after its port.
    run.waitFor("Debug session 'Node.js :" + workerPort + "' started\n");
    run.waitFor("Connected to \\S+:" + workerPort + "\n");
    Files.createFile(dir.resolve("stop-worker"));
    run.waitFor("Debug tab 'Node.js :" + workerPort + "' closed\n");

    assertEquals(143, run.stop());
    // split returns one more piece than there are matches when text follows the last one, so
    // subtracting 1 counts the started lines: one for the master and one for the worker.
    assertEquals(2, run.output().split("Debug session '[^']*' started").length - 1, run.output());
  }

  @Test
  void hostAndPortSurviveSaveAndLoad() {
    Project project = Launcher.openProject(dir);
    RunManager runManager = RunManager.getInstance(project);
    NodeJSRemoteDebugConfigurationType type = NodeJSRemoteDebugConfigurationType.getInstance();
    NodeJSRemoteDebugConfiguration configuration =
      (NodeJSRemoteDebugConfiguration)runManager.createRunConfiguration("remote", type.getDefaultConfigurationFactory()).getConfiguration();
    configuration.setHost("devbox");
    configuration.setPort(9229);
    Element saved = new Element("configuration");
    configuration.writeExternal(saved);

    NodeJSRemoteDebugConfiguration loaded =
      (NodeJSRemoteDebugConfiguration)runManager.createRunConfiguration("loaded", type.getDefaultConfigurationFactory()).getConfiguration();
    loaded.readExternal(saved);
    assertEquals("devbox", loaded.getHost());
    assertEquals(9229, loaded.getPort());

    // An element with no attributes sets the defaults back, not the devbox and 9229 read before
    // it.
    loaded.readExternal(new Element("configuration"));
    assertEquals("127.0.0.1", loaded.getHost());
    assertEquals(5858, loaded.getPort());
  }

  @Test
  void hostTypedIntoTheEditorIsWhatTheConfigurationSaves() {
    DialogWrapper.setHeadlessUser(dialog -> {
      FormFields.firstTextField(dialog.getContentPanel()).setText("devbox");
      dialog.clickDefaultButton();
    });
    String output;
    try {
      output = FakeNpmRegistry.run(dir, "edit", "NodeJSRemoteDebug");
    }
    finally {
      DialogWrapper.setHeadlessUser(null);
    }
    // The leading 0 is the exit code. The form shows the default host before the edit, and the
    // saved element then holds the typed host.
    assertTrue(output.startsWith("0\n[Node.js Remote Debug]\n  Host:\n  127.0.0.1\n"), output);
    assertTrue(output.contains("<node-js-remote-debug host=\"devbox\" />"), output);
  }
}
