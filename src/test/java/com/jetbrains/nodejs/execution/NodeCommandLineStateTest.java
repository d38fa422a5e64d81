/*
 * Covers what the Node.js command line state adds to a run: CPU profiling, heap snapshots and when
 * profiling results are shown. Runs are started through Launcher, either from command-line options
 * or from configurations built by configuration(), which sets options as XML attributes on a
 * serialized default. takeHeapSnapshot is public for reuse. It writes a local module that stands
 * in for the profiler package, runs the application with a free port for snapshots, and keeps
 * invoking the run's first console action until a notification names the written file. Output is
 * read by redirecting System.out and putting it back in finally blocks.
 */
package com.jetbrains.nodejs.execution;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationType;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import host.Launcher;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NodeCommandLineStateTest {
  @TempDir
  Path dir;

  @Test
  void cpuProfilingKeepsTheV8LogInTheLogFolderAndOpensIt() throws IOException {
    // The loop sums 0 to 999999, which is 1e6 * 999999 / 2 = 499999500000. The second line prints
    // the --logfile argument that node was started with.
    Files.writeString(dir.resolve("app.js"), "let s = 0; for (let i = 0; i < 1e6; i++) s += i; console.log('sum ' + s);\n"
                                             + "console.log(process.execArgv.find(arg => arg.startsWith('--logfile=')));\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream systemOut = System.out;
    // The stream is passed to Launcher as well as set as System.out, so the run's output and
    // notifications land in the same bytes.
    PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    System.setOut(out);
    int exitCode;
    try {
      exitCode = Launcher.run(List.of("--project", dir.toString(), "run", "NodeJSConfigurationType", "js-file=app.js",
                                      "node-options=--stack-size=2000", "profiling=true", "profiling-log-folder=logs"), out);
    }
    finally {
      System.setOut(systemOut);
    }
    String output = bytes.toString(StandardCharsets.UTF_8);
    assertEquals(0, exitCode, output);
    assertTrue(output.contains("sum 499999500000"), output);
    List<Path> logs;
    try (Stream<Path> files = Files.list(dir.resolve("logs"))) {
      logs = files.toList();
    }
    // The logs folder must hold exactly one file, the V8 log moved out of its temporary folder.
    assertEquals(1, logs.size(), logs.toString());
    assertTrue(Files.readString(logs.get(0)).startsWith("v8-version,"));
    // Backslashes are replaced because the notification prints the path with forward slashes.
    assertTrue(output.contains("Opened in the editor: " + logs.get(0).toString().replace('\\', '/')), output);
    // the folder that node wrote the log into, made for the run, goes with the log
    String logFile = output.lines().filter(line -> line.startsWith("--logfile=")).findFirst().orElseThrow().substring("--logfile=".length());
    assertFalse(Files.exists(Path.of(logFile).getParent()), logFile);
  }

  @Test
  void heapSnapshotsAreTakenWhileTheApplicationRuns() throws IOException, ExecutionException, InterruptedException {
    // The global object keeps the marker reachable and the timer keeps node alive, so the snapshot
    // is taken from a running process.
    TakenSnapshot taken = takeHeapSnapshot(dir, "global.kept = {marker: 'still here'}; setTimeout(() => {}, 60000);\n");
    assertTrue(Files.readString(taken.file()).contains("still here"), taken.file().toString());
    AnActionEvent event = new AnActionEvent(Map.of(), new Presentation());
    // Once the run has ended, update disables the action.
    taken.action().update(event);
    assertFalse(event.getPresentation().isEnabled());
  }

  @Test
  void theEndOfAnotherRunDoesNotShowTheProfilingResults() throws Exception {
    Files.writeString(dir.resolve("app.js"), "setTimeout(() => {}, 60000);\n");
    Files.writeString(dir.resolve("other.js"), "");
    Project project = Launcher.openProject(dir);
    ProcessHandler profiled = Launcher.start(project, configuration(project, "app.js", Map.of("profiling", "true"))).getProcessHandler();
    // The first block covers the other run from start to end while the profiled run is still
    // alive.
    String whileProfiling = captureOut(() -> {
      ProcessHandler other = Launcher.start(project, configuration(project, "other.js", Map.of())).getProcessHandler();
      assertTrue(other.waitFor(10000));
      // the results are shown on the dispatch thread, after what a run's end posted there
      SwingUtilities.invokeAndWait(() -> { });
      return null;
    });
    String output = whileProfiling + captureOut(() -> {
      profiled.destroyProcess();
      assertTrue(profiled.waitFor(10000));
      SwingUtilities.invokeAndWait(() -> { });
      return null;
    });
    assertFalse(whileProfiling.contains("Opened in the editor"), whileProfiling);
    // Only the end of the profiled run opens a result, and it opens exactly one.
    assertEquals(1, output.lines().filter(line -> line.startsWith("Opened in the editor: ")).count(), output);
  }

  /**
   * Writing the default configuration out and reading it back with attributes set lets a test set
   * any option by its XML name. Keys in options are set after js-file, so a js-file key there
   * would win.
   */
  private static NodeJsRunConfiguration configuration(Project project, String jsFile, Map<String, String> options) {
    NodeJsRunConfiguration configuration = (NodeJsRunConfiguration)ConfigurationTypeUtil.findConfigurationType(NodeJSRunConfigurationType.class)
      .getDefaultConfigurationFactory().createTemplateConfiguration(project);
    configuration.onNewConfigurationCreated();
    Element element = new Element("configuration");
    configuration.writeExternal(element);
    element.setAttribute("js-file", jsFile);
    options.forEach(element::setAttribute);
    configuration.readExternal(element);
    return configuration;
  }

  /** The snapshot file and the run's Take Heap Snapshot action, once the run has ended. */
  public record TakenSnapshot(Path file, AnAction action) {
  }

  /** Runs the application in the folder with heap snapshots allowed, takes one through the run's console action and stops the run. */
  public static TakenSnapshot takeHeapSnapshot(Path dir, String application) throws IOException, ExecutionException, InterruptedException {
    // the v8-profiler package, standing in here through node's own heap snapshots
    Path profiler = Files.createDirectory(dir.resolve("profiler"));
    // export streams node's own heap snapshot, joins the chunks and passes the text to the
    // callback with a null error. delete does nothing.
    Files.writeString(profiler.resolve("index.js"), """
      const v8 = require('v8');
      exports.takeSnapshot = () => ({
        export(callback) {
          const chunks = [];
          v8.getHeapSnapshot().on('data', chunk => chunks.push(chunk)).on('end', () => callback(null, chunks.join('')));
        },
        delete() {}
      });
      """);
    Files.writeString(dir.resolve("app.js"), application);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Project project = Launcher.openProject(dir);
    // The snapshot port is probed free just before the run, so the proxy can bind it.
    NodeJsRunConfiguration configuration = configuration(project, "app.js", Map.of("heap-snapshots", "true", "v8-profiler-package", profiler.toString(),
                                                                                    "heap-snapshots-port", String.valueOf(port)));

    DefaultExecutionResult result = (DefaultExecutionResult)Launcher.start(project, configuration);
    ProcessHandler handler = result.getProcessHandler();
    // The first action of the execution result is taken to be the Take Heap Snapshot action.
    AnAction takeSnapshot = result.getActions()[0];
    AnActionEvent event = new AnActionEvent(Map.of(), new Presentation());
    // the action asks the proxy on a pooled thread and tells in a notification where it wrote the snapshot
    ByteArrayOutputStream notifications = new ByteArrayOutputStream();
    PrintStream systemOut = System.out;
    System.setOut(new PrintStream(notifications, true, StandardCharsets.UTF_8));
    Path snapshot = null;
    try {
      // Up to 100 tries 100 ms apart, about ten seconds, allow for the proxy not listening yet.
      // Each try scans all notifications so far and stops at the first path.
      for (int attempt = 0; attempt < 100 && snapshot == null; attempt++) {
        Thread.sleep(100);
        takeSnapshot.actionPerformed(event);
        Matcher written = Pattern.compile("Heap snapshot written to (\\S+)").matcher(notifications.toString(StandardCharsets.UTF_8));
        snapshot = written.find() ? Path.of(written.group(1)) : null;
      }
    }
    finally {
      System.setOut(systemOut);
    }
    // The run is ended before the assertion, so a missing snapshot does not leave node running.
    handler.destroyProcess();
    assertTrue(handler.waitFor(10000));
    assertTrue(snapshot != null, "no heap snapshot was written");
    return new TakenSnapshot(snapshot, takeSnapshot);
  }
}
