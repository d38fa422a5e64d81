/*
 * Drives the action that reads a V8 profiling log through the host launcher. A headless user
 * callback fills in the dialog and presses OK, and the test then inspects what the action printed
 * to standard output. The first test gets a real log by running a script with profiling on. The
 * second writes a tiny log and a shell script that reports an older node version. tickPackage
 * builds a minimal tick package with a chosen processor script, and field and enterLogFile find
 * and fill dialog components by type and position. The headless user is reset after each test so a
 * leftover callback never answers a later dialog.
 */
package com.jetbrains.nodejs.run.profile.cpu;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static com.jetbrains.nodejs.UiDriver.findVisible;
import static com.jetbrains.nodejs.UiDriver.visibleTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReadV8LogActionTest {
  @TempDir
  Path dir;

  @AfterEach
  void noUser() {
    DialogWrapper.setHeadlessUser(null);
  }

  @Test
  void theLogOfAProfilingRunIsReadByTheTickProcessor() throws Exception {
    Files.writeString(dir.resolve("app.js"), """
      function spin(n) { let s = 0; for (let i = 0; i < n; i++) s += Math.sqrt(i); return s; }
      for (let k = 0; k < 300; k++) spin(1e5);
      """);
    // Exit code 0 means the profiling run finished; the log folder is relative to the project, so
    // the log is written to dir/logs.
    assertEquals(0, Launcher.run(List.of("--project", dir.toString(), "run", "NodeJSConfigurationType", "js-file=app.js",
                                         "profiling=true", "profiling-log-folder=logs"), System.out));
    Path log;
    try (Stream<Path> logs = Files.list(dir.resolve("logs"))) {
      // findFirst takes whichever file the listing yields first, so the test relies on the run
      // leaving a single log in that folder.
      log = logs.findFirst().orElseThrow();
    }
    // The processor script is empty because this package only has to be found and offered in the
    // tick path history, not run.
    Path tick = tickPackage(dir.resolve("node_modules/tick"), "");

    String output = readLog(dialog -> {
      // the node on PATH and the tick packages found (the one last used first) are offered
      TextFieldWithHistoryWithBrowseButton tickPath = field(dialog, TextFieldWithHistoryWithBrowseButton.class, 1);
      assertTrue(tickPath.getChildComponent().getHistory().contains(tick.toString()));
      // The tick path field starts out showing the first history entry.
      assertEquals(tickPath.getChildComponent().getHistory().get(0), tickPath.getText());
      assertTrue(visibleTexts(dialog.getContentPanel()).stream().anyMatch(text -> text.contains("that the tick package cannot read")));
      // OK stays disabled until a log file has been entered.
      assertFalse(dialog.getOKAction().isEnabled());
      enterLogFile(dialog, log);
      dialog.clickDefaultButton();
    });
    assertTrue(output.contains("[V8 Profiling] V8 Log: " + log.getFileName()), output);
    // With (?s) the dots also match newlines, so the pattern asks for a JavaScript section that
    // names spin from app.js, optionally starred, followed somewhere later by a C++ section.
    assertTrue(output.matches("(?s).*\\[JavaScript].*\\*?spin .*app\\.js.*\\[C\\+\\+].*"), output);

    // a field emptied without an event leaves OK enabled: OK then closes the dialog and shows nothing
    DialogWrapper[] shown = new DialogWrapper[1];
    // The array lets the lambda pass the dialog back out, so that isOK can be checked after
    // readLog returns.
    output = readLog(dialog -> {
      shown[0] = dialog;
      enterLogFile(dialog, log);
      field(dialog, TextFieldWithHistoryWithBrowseButton.class, 1).getChildComponent().setText(" ");
      dialog.clickDefaultButton();
    });
    assertTrue(shown[0].isOK());
    assertFalse(output.contains("[V8 Profiling]"), output);
  }

  @Test
  void olderNodeReadsItsLogWithTheTickPackage() throws Exception {
    // A one-line log; its content only needs to reach the processor script, which prints the file
    // name.
    Path log = Files.writeString(dir.resolve("v8.log"), "v8-version,5,5,372,43,0\n");
    // node 7, whose logs the tick package reads
    Path oldNode = Files.writeString(dir.resolve("node7"), "#!/bin/sh\nif [ \"$1\" = --version ]; then echo v7.10.1; else exec node \"$@\"; fi\n");
    // The script is made executable so that it can be started as an interpreter.
    Files.setPosixFilePermissions(oldNode, PosixFilePermissions.fromString("rwxr-xr-x"));
    // This processor prints the base name of its first argument, which shows in the output which
    // log file it was given.
    Path tick = tickPackage(dir.resolve("tick"), "console.log('tick processor read ' + require('path').basename(process.argv[2]));");

    // Pointing the tick path at the folder that contains the package, instead of the package
    // itself, gives the "no tick package" error.
    String output = readLog(oldNodeUser(log, oldNode, tick.getParent()));
    assertTrue(output.contains("Can not read V8 log: no tick package in " + tick.getParent()), output);

    output = readLog(oldNodeUser(log, oldNode, tick));
    assertTrue(output.contains("[V8 Profiling] V8 Log: v8.log\ntick processor read v8.log"), output);
  }

  /**
   * The returned callback enters the log, then sets the interpreter to the old node and the tick
   * path to the given folder. Each change is confirmed with an action event so the dialog reacts
   * as it would to Enter. With the older node selected, the warning about a log the tick package
   * cannot read must not show.
   */
  private static Consumer<DialogWrapper> oldNodeUser(Path log, Path oldNode, Path tick) {
    return dialog -> {
      enterLogFile(dialog, log);
      TextFieldWithHistoryWithBrowseButton interpreter = field(dialog, TextFieldWithHistoryWithBrowseButton.class, 0);
      interpreter.getChildComponent().setText(oldNode.toString());
      interpreter.getChildComponent().getTextEditor().postActionEvent();
      assertFalse(visibleTexts(dialog.getContentPanel()).stream().anyMatch(text -> text.contains("tick package cannot read")));
      TextFieldWithHistoryWithBrowseButton tickPath = field(dialog, TextFieldWithHistoryWithBrowseButton.class, 1);
      tickPath.getChildComponent().setText(tick.toString());
      tickPath.getChildComponent().getTextEditor().postActionEvent();
      dialog.clickDefaultButton();
    };
  }

  /** A tick package whose log processor is the script. */
  private static Path tickPackage(Path folder, String processor) throws IOException {
    Files.createDirectories(folder.resolve("bin"));
    Files.writeString(folder.resolve("package.json"), """
      {"name": "tick", "version": "0.1.1", "bin": {"node-tick-processor": "./bin/tickprocessor-driver.js"}}
      """);
    Files.writeString(folder.resolve("bin/tickprocessor-driver.js"), processor);
    return folder;
  }

  /**
   * Installs the callback as the headless user for the next dialog, then runs the action and
   * returns everything it printed.
   */
  private String readLog(Consumer<DialogWrapper> user) throws Exception {
    DialogWrapper.setHeadlessUser(user);
    return captureOut(() -> Launcher.run(List.of("--project", dir.toString(), "action", "ReadV8LogAction"), System.out));
  }

  /** The log file is typed in and confirmed with Enter. */
  private static void enterLogFile(DialogWrapper dialog, Path log) {
    TextFieldWithBrowseButton fileField = field(dialog, TextFieldWithBrowseButton.class, 0);
    fileField.setText(log.toString());
    fileField.getTextField().postActionEvent();
  }

  /**
   * Returns the visible component of the given type whose zero-based position among the matches,
   * in the order findVisible tests them, equals index; for example, index 1 skips the first match
   * and returns the second. The counter is kept in an array because a lambda cannot change a local
   * int.
   */
  private static <T extends java.awt.Component> T field(DialogWrapper dialog, Class<T> type, int index) {
    int[] seen = {0};
    return findVisible(dialog.getContentPanel(), type, field -> seen[0]++ == index);
  }
}
