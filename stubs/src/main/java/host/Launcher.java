// Stands in for the host IDE: opens a project on a folder and carries out one host action per sub-command.
package host;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class Launcher {
  private static final String USAGE = """
    usage: launcher [--project DIR] COMMAND [ARGS]
      list                          what the descriptor registers
      packages [--node PATH] list|available PREFIX|install NAME [VERSION]|upgrade NAME [VERSION]|uninstall NAME|versions NAME|latest NAME|details NAME
                                    act on the project's npm packages through the packages panel's service
      new-project NAME DIR          generate a project in the new folder DIR with the registered generator NAME
      action ID [DIR]               perform the registered action ID in the project view on DIR (default: the project folder)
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
        case "new-project":
          return newProject(required(args, "the generator name"), Path.of(required(args, "the new project folder")), out);
        case "action":
          return action(project, required(args, "the action id"), args.poll(), out);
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

  /** Does what the new-project wizard does when a user picks the generator, keeps its settings and clicks Create. */
  private static int newProject(String name, Path folder, PrintStream out) {
    try {
      return NewProjectCommand.run(name, folder.toAbsolutePath(), out);
    }
    catch (Exception e) {
      out.println("failed: " + e);
      return 1;
    }
  }

  /** Performs a registered action as a click in the project view on the directory does; prints the files it made there. */
  private static int action(HostProject project, String id, String dir, PrintStream out) {
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("action", "id", id);
    if (entry == null) {
      throw new UsageException("no action is registered with id " + id);
    }
    VirtualFile directory = LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.getBasePath()).resolve(dir == null ? "" : dir));
    if (directory == null) {
      throw new UsageException("no such folder: " + dir);
    }
    IdeView view = () -> new PsiDirectory[]{new PsiDirectory(project, directory)};
    AnActionEvent event = new AnActionEvent(Map.of(CommonDataKeys.PROJECT, project, LangDataKeys.IDE_VIEW, view), new Presentation());
    AnAction action = PluginDescriptor.newInstance(entry.className(), project);
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
      out.println("action " + id + " is not offered here");
      return 1;
    }
    List<VirtualFile> before = List.of(directory.getChildren());
    action.actionPerformed(event);
    Arrays.stream(directory.getChildren()).filter(f -> !before.contains(f)).forEach(f -> out.println("created " + f.getPath()));
    return 0;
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
