/*
 * Reads a V8 log by running node and shows the output in a tab of a tool window.
 * showMeInToolWindow runs the tick processor (processLog) synchronously under a cancelable
 * progress and, when a gnuplot executable is given, also runs the plot script and gnuplot
 * (plotTimerEvents). Both find their scripts through findScript and start processes through run.
 * Any ExecutionException ends in an error notification instead of a tab. Each successful call adds
 * a new tab, and the tool window is registered the first time it is needed.
 */
package com.jetbrains.nodejs.run.profile.cpu.view;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeLocalVersionsManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The results of reading a V8 log: the tick processor's report and, when gnuplot is given, the plot of the log's timer
 * events, shown as a tab of the V8 Profiling tool window.
 */
public class NodeProfilingResultsComponent extends JPanel {
  private static final String TOOL_WINDOW_ID = "V8 Profiling";

  /**
   * The report fills the center in a read-only monospaced area, so the tick processor's columns
   * line up. The plot image, if there is one, sits below it with its path.
   */
  private NodeProfilingResultsComponent(@NotNull String report, @Nullable File plot) {
    super(new BorderLayout());
    JTextArea reportArea = new JTextArea(report);
    reportArea.setEditable(false);
    reportArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    add(new JScrollPane(reportArea), BorderLayout.CENTER);
    if (plot != null) {
      add(new JLabel("Timer events: " + plot.getPath(), new ImageIcon(plot.getPath()), JLabel.LEFT), BorderLayout.SOUTH);
    }
  }

  /** Reads the log with the interpreter and the tick package (gnuplot may be empty) and shows the results under the title. */
  public static void showMeInToolWindow(@NotNull Project project, @NotNull File logFile, @NotNull String interpreterPath,
                                        @NotNull String tickPath, @NotNull String title, @NotNull String gnuplotExe) {
    NodeProfilingResultsComponent component;
    try {
      component = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        // Paths are trimmed, so stray spaces around them do not reach the command line.
        String report = processLog(logFile, interpreterPath.trim(), new File(tickPath.trim()));
        // A blank gnuplot path skips plotting; the report is still shown.
        File plot = StringUtil.isEmptyOrSpaces(gnuplotExe) ? null : plotTimerEvents(logFile, interpreterPath.trim(), new File(tickPath.trim()), gnuplotExe);
        return new NodeProfilingResultsComponent(report, plot);
      }, "Reading V8 log", true, project);
    }
    catch (ExecutionException e) {
      // A failure in either step gives one error notification, and no tab is added.
      NodeProfilingSettings.CPU_NOTIFICATION_GROUP.createNotification("Can not read V8 log: " + e.getMessage(), MessageType.ERROR)
        .notify(project);
      return;
    }
    ToolWindowManager manager = ToolWindowManager.getInstance(project);
    ToolWindow toolWindow = manager.getToolWindow(TOOL_WINDOW_ID);
    // Registered only when no window with this id exists, so later calls reuse it.
    if (toolWindow == null) {
      toolWindow = manager.registerToolWindow(TOOL_WINDOW_ID, true, ToolWindowAnchor.BOTTOM);
    }
    // Each call adds its own tab, which is then selected and brought into view.
    Content content = ContentFactory.getInstance().createContent(component, title, false);
    toolWindow.getContentManager().addContent(content);
    toolWindow.getContentManager().setSelectedContent(content);
    toolWindow.activate(null);
  }

  /**
   * The tick package's processor reads the logs of older node; node that writes a log it cannot read (see
   * {@link NodeProfilingSettings#checkNodeVersion}) reads it with its own tick processor.
   */
  @NotNull
  private static String processLog(@NotNull File logFile, @NotNull String interpreterPath, @NotNull File tickPackage)
    throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine(interpreterPath).withWorkDirectory(logFile.getParentFile());
    // When the version cannot be read, the tick package's processor is used.
    SemVer version = NodeLocalVersionsManager.getInstance().tryGetVersion(interpreterPath);
    // A non-null result from checkNodeVersion marks a node whose log the package cannot read, so
    // node's own --prof-process reads it.
    if (version != null && NodeProfilingSettings.checkNodeVersion(version) != null) {
      commandLine.addParameters("--prof-process", logFile.getPath());
    }
    else {
      // For example, a package whose bin maps node-tick-processor to tick.js runs node
      // <package>/tick.js <log> in the log's folder.
      commandLine.addParameters(findScript(tickPackage, "node-tick-processor"), logFile.getPath());
    }
    return run(commandLine);
  }

  /** Draws the log's timer events into a PNG beside the log, with the plot script that the tick package writes. */
  @NotNull
  private static File plotTimerEvents(@NotNull File logFile, @NotNull String interpreterPath, @NotNull File tickPackage,
                                      @NotNull String gnuplotExe) throws ExecutionException {
    // The script's standard output is the gnuplot script, and an output line is put in front of it
    // below.
    String script = run(new GeneralCommandLine(interpreterPath, findScript(tickPackage, "plot-timer-events"), logFile.getPath())
                          .withWorkDirectory(logFile.getParentFile()));
    // For example, /logs/isolate.log gives /logs/isolate.png.
    File plot = new File(logFile.getParentFile(), FileUtil.getNameWithoutExtension(logFile.getName()) + ".png");
    File scriptFile;
    try {
      scriptFile = FileUtil.createTempFile("timer-events", ".gnuplot");
      // The set output line comes first, so gnuplot writes the PNG beside the log.
      Files.writeString(scriptFile.toPath(), "set output '" + plot.getPath() + "'\n" + script, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
    try {
      run(new GeneralCommandLine(gnuplotExe.trim(), scriptFile.getPath()));
    }
    finally {
      // The temporary script is deleted whether gnuplot succeeds or fails.
      FileUtil.delete(scriptFile);
    }
    return plot;
  }

  /** The script of the package's command, as its package.json names it. */
  @NotNull
  private static String findScript(@NotNull File tickPackage, @NotNull String command) throws ExecutionException {
    File packageJson = new File(tickPackage, "package.json");
    JsonObject bin;
    try {
      // getAsJsonObject("bin") gives null when the package.json has no bin entry, and the check
      // below catches that. A package.json that is missing or unreadable is reported as no tick
      // package.
      bin = JsonParser.parseString(Files.readString(packageJson.toPath(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("bin");
    }
    catch (IOException e) {
      throw new ExecutionException("no tick package in " + tickPackage.getPath(), e);
    }
    if (bin == null || !bin.has(command)) {
      throw new ExecutionException(packageJson.getPath() + " has no " + command + " command");
    }
    // The bin entry is resolved against the package folder, so {"plot-timer-events": "plot.js"}
    // gives <package>/plot.js.
    return new File(tickPackage, bin.get(command).getAsString()).getPath();
  }

  @NotNull
  private static String run(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // runProcess waits for the process to end and captures both output streams.
    ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess();
    // A non-zero exit fails with the command line and its trimmed stderr. Otherwise stdout is
    // returned as it is, without trimming.
    if (output.getExitCode() != 0) {
      throw new ExecutionException(commandLine.getCommandLineString() + " failed: " + output.getStderr().trim());
    }
    return output.getStdout();
  }
}
