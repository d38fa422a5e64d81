/*
 * Helpers for driving Swing from tests. onEdt runs a task on the event thread and hands back its
 * result or its exception. visibleTexts and findVisible walk the component tree depth-first,
 * parents before children, skipping any hidden subtree. captureOut swaps System.out for a buffer
 * while a task runs. shell runs a command through sh and returns the first line of its output.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.application.ApplicationManager;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/** Drives Swing pages as a user does: on the event thread, by the texts and controls that are visible. */
public final class UiDriver {
  private UiDriver() {
  }

  /**
   * invokeAndWait blocks until the task has run. An Exception from the task is kept and rethrown
   * on the calling thread as it was thrown; the result is null when the task returns null.
   */
  public static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      }
      catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  public static void waitForIdle() throws InterruptedException {
    // Waits up to 20 seconds for scheduled application work to finish.
    ApplicationManager.getApplication().waitForIdle(20000);
  }

  /** The texts of the visible labels, buttons and text fields. */
  public static List<String> visibleTexts(Component root) {
    List<String> texts = new ArrayList<>();
    for (Component component : visible(root, c -> true)) {
      // Only labels, buttons and text components give text; every other component gives null and
      // is skipped.
      String text = component instanceof JLabel label ? label.getText()
                    : component instanceof AbstractButton button ? button.getText()
                    : component instanceof JTextComponent field ? field.getText() : null;
      // Blank texts are dropped and the rest trimmed, so a label of " Run " is reported as "Run".
      if (text != null && !text.isBlank()) {
        texts.add(text.trim());
      }
    }
    return texts;
  }

  public static <T extends Component> T findVisible(Component root, Class<T> type, Predicate<T> condition) {
    // The loop returns the first match in parent-before-child order, so an outer match wins over
    // one nested inside it.
    for (Component component : visible(root, c -> type.isInstance(c) && condition.test(type.cast(c)))) {
      return type.cast(component);
    }
    // The failure lists what is visible, to show what the search saw instead.
    throw new AssertionError("no visible " + type.getSimpleName() + " found in " + visibleTexts(root));
  }

  private static List<Component> visible(Component root, Predicate<Component> condition) {
    List<Component> result = new ArrayList<>();
    // A hidden component is skipped together with all its children, even children that are
    // themselves marked visible.
    if (!root.isVisible()) {
      return result;
    }
    if (condition.test(root)) {
      result.add(root);
    }
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) {
        result.addAll(visible(child, condition));
      }
    }
    return result;
  }

  /** Runs the task and gives what it printed to the console. */
  public static String captureOut(Callable<?> task) throws Exception {
    PrintStream original = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Auto-flush and UTF-8 make sure everything printed reaches the buffer in the encoding read
    // back below.
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      task.call();
    }
    finally {
      // The console is restored even when the task throws; in that case nothing is echoed and the
      // exception propagates.
      System.setOut(original);
    }
    String output = buffer.toString(StandardCharsets.UTF_8);
    // The captured text is also printed to the real console, so it still shows in the test log.
    original.print(output);
    return output;
  }

  /** Runs a shell command of the machine and gives its output's first line. */
  public static String shell(String command) throws Exception {
    // Error output is merged into standard output, and all of it is read before waiting for exit,
    // so a full pipe cannot stall the process.
    Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    // A nonzero exit fails with the trimmed output; otherwise only the first line is returned, or
    // "" when there was no output.
    if (process.waitFor() != 0) {
      throw new AssertionError(command + " failed: " + output);
    }
    return output.lines().findFirst().orElse("");
  }
}
