package com.jetbrains.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import host.FormFields;
import host.Launcher;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeJSRemoteDebugTest {
  @TempDir
  Path dir;

  @Test
  void workerPortAnnouncedOnStderrIsHandedToTheDebugExecutor() throws ExecutionException, InterruptedException {
    Project project = Launcher.openProject(dir);
    OSProcessHandler master = new OSProcessHandler(new GeneralCommandLine(
      "node", "-e", "console.error('Debugger listening on port 5858'); console.error('Debugger listening on port 5859')"));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream systemErr = System.err;
    System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    try {
      NodeSlaveTracker.install(project, master, 5858, "app");
      master.startNotify();
      assertTrue(master.waitFor(10_000));
      // the build registers no debug runner, so the host reports the configuration it was handed
      String handedOver = "No runner for executor Debug and configuration app :5859";
      for (long deadline = System.currentTimeMillis() + 10_000; !err.toString(StandardCharsets.UTF_8).contains(handedOver); ) {
        assertTrue(System.currentTimeMillis() < deadline, err.toString(StandardCharsets.UTF_8));
        Thread.sleep(50);
      }
    }
    finally {
      System.setErr(systemErr);
    }
    // attaches run in the order the lines came, so one to the master's own port would show before
    assertFalse(err.toString(StandardCharsets.UTF_8).contains(":5858"), err.toString(StandardCharsets.UTF_8));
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
    assertTrue(output.startsWith("0\n[Node.js Remote Debug]\n  Host:\n  127.0.0.1\n"), output);
    assertTrue(output.contains("<node-js-remote-debug host=\"devbox\" />"), output);
  }
}
