/*
 * Prints timestamped lines, each tagged with a server name, to a console that each project gets
 * once. The console is built on the first print and shown as a bottom tool window; later prints
 * find it again in the project's user data. Prints below the project's trace level are dropped,
 * but error output is always shown. The WebServerConfig overload wraps its server with
 * Deployable.create and calls the Deployable one.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.ContentFactory;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

/** The File Transfer console of a project, where transfers tell what they do. */
public final class FileTransferToolWindow {
  public static final String ID = "File Transfer";
  public static final Supplier<String> ID_PROVIDER = () -> ID;
  /**
   * Keeps each project's console in that project's user data. The same key object is also the lock
   * for creating the console, and that lock is shared by all projects.
   */
  private static final Key<ConsoleView> CONSOLE_KEY = Key.create("webDeployment.fileTransferConsole");
  /**
   * 24-hour time, e.g. a print made at 2:05:09 pm shows as 14:05:09.
   */
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

  private FileTransferToolWindow() {
  }

  public static void printWithTimestamp(Project project, WebServerConfig server, String text, ConsoleViewContentType type,
                                        PublishConfig.TraceLevel level) {
    printWithTimestamp(project, Deployable.create(server), text, type, level);
  }

  /** Prints the text, when the project's trace level reaches the given one (errors always), with the time and the server. */
  public static void printWithTimestamp(Project project, Deployable server, String text, ConsoleViewContentType type,
                                        PublishConfig.TraceLevel level) {
    // Since && binds tighter than ||, a disposed project returns on its own. Otherwise the print
    // is dropped only for non-error output whose configured trace level compares below the
    // requested one.
    if (project.isDisposed() ||
        type != ConsoleViewContentType.ERROR_OUTPUT && PublishConfig.getInstance(project).getTraceLevel().compareTo(level) < 0) {
      return;
    }
    ConsoleView console;
    // The lookup and the creation must happen as one step. Otherwise two threads doing a first
    // print at the same time could both build a console and both register the tool window.
    synchronized (CONSOLE_KEY) {
      console = project.getUserData(CONSOLE_KEY);
      if (console == null) {
        // The assignment inside the call stores the new console and keeps it in the local variable
        // for the print below.
        project.putUserData(CONSOLE_KEY, console = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole());
        // This runs at most once per project, because it only runs when no console has been stored
        // yet. The console becomes the window's single content, with an empty title.
        ToolWindowManager.getInstance(project).registerToolWindow(ID, false, ToolWindowAnchor.BOTTOM).getContentManager()
          .addContent(ContentFactory.getInstance().createContent(console.getComponent(), "", false));
      }
    }
    // E.g. text "done" for a server named sftp, printed at 14:05:09, gives "[14:05:09] [sftp]
    // done" and a newline.
    console.print("[" + LocalTime.now().format(TIME) + "] [" + server.getName() + "] " + text + "\n", type);
  }
}
