// Stands in for the host IDE's API: Node.js command line helpers.
package com.intellij.javascript.nodejs;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import host.TextConsoleView;

public final class NodeCommandLineUtil {
  private NodeCommandLineUtil() {
  }

  /** The address node listens on for debuggers on this machine. */
  public static java.net.InetAddress getNodeLoopbackAddress() {
    return java.net.InetAddress.getLoopbackAddress();
  }

  /** The port of the first --inspect, --inspect-brk, --debug or --debug-brk option that names one; -1 when none does. */
  public static int findDebugPort(String nodeOptions) {
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("--(?:inspect|inspect-brk|debug|debug-brk)=(?:[^\\s:]*:)?(\\d+)").matcher(nodeOptions);
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
  }

  public static ConsoleView createConsole(ProcessHandler processHandler, Project project, boolean viewer) {
    return new TextConsoleView();
  }
}
