// Stands in for the host IDE: the packages panel of the Node.js settings page, driven from the launcher.
package host;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.util.CatchingConsumer;
import com.intellij.webcore.packaging.InstalledPackage;
import com.intellij.webcore.packaging.InstalledPackagesPanel;
import com.intellij.webcore.packaging.PackageManagementService;
import com.intellij.webcore.packaging.PackageManagementServiceEx;
import com.intellij.webcore.packaging.RepoPackage;
import com.jetbrains.nodejs.packages.NodePackagesView;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class PackagesCommand {
  private static final long TIMEOUT_MINUTES = 5;

  private PackagesCommand() {
  }

  /**
   * Opens the packages view on the node interpreter (--node PATH, else node on PATH) as the settings page does once it
   * knows the interpreter's version, takes the service its panel was given and does one action with it.
   */
  static int run(Deque<String> args, HostProject project, PrintStream out) {
    String node = null;
    if ("--node".equals(args.peek())) {
      args.pop();
      node = Launcher.required(args, "the node path");
    }
    if (node == null) {
      node = findOnPath("node");
    }
    String action = Launcher.required(args, "the packages action");
    NodePackagesView view = new NodePackagesView(project, false);
    view.versionUpdated(nodeVersion(node), node);
    PackageManagementServiceEx service = (PackageManagementServiceEx)find(view.getComponent()).getPackageManagementService();
    try {
      switch (action) {
        case "list" -> service.getInstalledPackages().forEach(p -> out.println(p.getName() + " " + p.getVersion()));
        case "available" -> {
          String prefix = Launcher.required(args, "the name prefix");
          service.getAllPackages().stream().map(RepoPackage::getName).filter(n -> n.startsWith(prefix)).forEach(out::println);
        }
        case "install" -> {
          RepoPackage repoPackage = new RepoPackage(Launcher.required(args, "the package name"), null, null);
          return operation(out, l -> service.installPackage(repoPackage, args.poll(), false, null, l, false));
        }
        case "upgrade" -> {
          InstalledPackage installed = installed(service, Launcher.required(args, "the package name"));
          String version = args.isEmpty() ? PackagesCommand.<String>fetch(c -> service.fetchLatestVersion(installed, c)) : args.pop();
          return operation(out, l -> service.updatePackage(installed, version, l));
        }
        case "uninstall" -> {
          InstalledPackage installed = installed(service, Launcher.required(args, "the package name"));
          return operation(out, l -> service.uninstallPackages(List.of(installed), l));
        }
        case "versions" -> {
          String name = Launcher.required(args, "the package name");
          out.println(String.join(" ", PackagesCommand.<List<String>>fetch(c -> service.fetchPackageVersions(name, c))));
        }
        case "latest" -> {
          InstalledPackage installed = installed(service, Launcher.required(args, "the package name"));
          out.println(installed.getName() + " " + installed.getVersion() + ", latest " + PackagesCommand.<String>fetch(c -> service.fetchLatestVersion(installed, c)));
        }
        case "details" -> {
          String name = Launcher.required(args, "the package name");
          out.println(PackagesCommand.<String>fetch(c -> service.fetchPackageDetails(name, c)));
        }
        default -> throw new Launcher.UsageException("unknown packages action: " + action);
      }
      return 0;
    }
    catch (Exception e) {
      out.println("failed: " + e.getMessage());
      return 1;
    }
  }

  private static InstalledPackagesPanel find(Component component) {
    if (component instanceof InstalledPackagesPanel panel) {
      return panel;
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        InstalledPackagesPanel panel = find(child);
        if (panel != null) {
          return panel;
        }
      }
    }
    return null;
  }

  private static InstalledPackage installed(PackageManagementService service, String name) throws IOException {
    return service.getInstalledPackages().stream().filter(p -> p.getName().equals(name)).findFirst()
      .orElseThrow(() -> new IOException(name + " is not installed"));
  }

  /** Starts an install, upgrade or uninstall and waits until the service reports it finished. */
  private static int operation(PrintStream out, Consumer<PackageManagementService.Listener> start) throws Exception {
    CompletableFuture<String> finished = new CompletableFuture<>();
    start.accept(new PackageManagementService.Listener() {
      @Override
      public void operationStarted(String packageName) {
        out.println("started: " + packageName);
      }

      @Override
      public void operationFinished(String packageName, PackageManagementService.ErrorDescription error) {
        finished.complete(error == null ? null : error.getMessage());
      }
    });
    String error = finished.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
    out.println(error == null ? "finished" : "failed: " + error);
    return error == null ? 0 : 1;
  }

  /** Asks the service for a value and waits for it; an exception the service hands on is thrown. */
  private static <T> T fetch(Consumer<CatchingConsumer<T, Exception>> request) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    request.accept(new CatchingConsumer<>() {
      @Override
      public void consume(T value) {
        result.complete(value);
      }

      @Override
      public void consume(Exception e) {
        result.completeExceptionally(e);
      }
    });
    return result.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
  }

  private static String findOnPath(String name) {
    File file = PathEnvironmentVariableUtil.findInPath(name);
    if (file == null) {
      throw new Launcher.UsageException(name + " is not on PATH; name it with --node PATH");
    }
    return file.getPath();
  }

  /** The version the settings page detects, as `node -v` prints it without its "v". */
  private static String nodeVersion(String node) {
    try {
      Process process = new ProcessBuilder(node, "-v").redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      return process.waitFor() == 0 ? output.replaceFirst("^v", "") : null;
    }
    catch (IOException e) {
      return null;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
