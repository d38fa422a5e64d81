// Stands in for the host IDE: opens a project on a folder and carries out one host action per sub-command.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class Launcher {
  private static final String USAGE = """
    usage: launcher [--project DIR] COMMAND [ARGS]
      list                          what the descriptor registers
      packages [--node PATH] list|available PREFIX|install NAME [VERSION]|upgrade NAME [VERSION]|uninstall NAME|versions NAME|latest NAME|details NAME
                                    act on the project's npm packages through the packages panel's service
    """;

  private Launcher() {
  }

  public static void main(String[] args) {
    int exitCode;
    try {
      exitCode = run(List.of(args), System.out);
    }
    catch (UsageException e) {
      System.err.print(e.getMessage().isEmpty() ? USAGE : e.getMessage() + "\n" + USAGE);
      exitCode = 2;
    }
    System.out.flush();
    System.exit(exitCode);
  }

  public static int run(List<String> arguments, PrintStream out) {
    Deque<String> args = new ArrayDeque<>(arguments);
    Path folder = Path.of("");
    if ("--project".equals(args.peek())) {
      args.pop();
      folder = Path.of(required(args, "the project folder"));
    }
    String command = required(args, "the command");
    HostProject project = openProject(folder);
    try {
      switch (command) {
        case "list":
          return list(out);
        case "packages":
          return packages(args, project, out);
        default:
          throw new UsageException("unknown command: " + command);
      }
    }
    finally {
      Disposer.dispose(project);
      ApplicationManager.getApplication().dispose();
    }
  }

  /** Opens a project on the folder, as the host does when a user opens one. */
  public static HostProject openProject(Path folder) {
    return new HostProject(folder);
  }

  private static int list(PrintStream out) {
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().getEntries()) {
      String id = entry.get("id");
      out.println(entry.point() + (id != null ? " " + id : "") + " " + entry.className());
    }
    return 0;
  }

  /** Does what the packages panel of the Node.js settings page does when a user acts on it. */
  private static int packages(Deque<String> args, HostProject project, PrintStream out) {
    return PackagesCommand.run(args, project, out);
  }

  static String required(Deque<String> args, String what) {
    if (args.isEmpty()) {
      throw new UsageException("missing " + what);
    }
    return args.pop();
  }

  static final class UsageException extends RuntimeException {
    UsageException(String message) {
      super(message);
    }
  }
}
