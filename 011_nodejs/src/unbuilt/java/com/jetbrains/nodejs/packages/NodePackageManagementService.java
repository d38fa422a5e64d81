/*
 * Connects npm to the IDE's package management interface for one project and one Node interpreter.
 * The full registry list comes from `NodePackageListProvider`, installed packages from
 * `NodeInstalledPackagesProvider`, and per-package versions and details from
 * `NodePackageInfoManager`. Install, update and uninstall run the npm command line off the UI
 * thread. Each operation reports `operationStarted` and then `operationFinished` to the listener
 * on the UI thread, with a null error meaning success, and then asks for an asynchronous refresh
 * of the local file system.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.InstalledPackage;
import com.intellij.webcore.packaging.PackageManagementService;
import com.intellij.webcore.packaging.PackageManagementServiceEx;
import com.intellij.webcore.packaging.RepoPackage;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageManagementService extends PackageManagementServiceEx {
  private static final Logger LOG = Logger.getInstance(NodePackageManagementService.class);

  private final Project myProject;
  private NodeSettings myNodeSettings;

  private final NodePackageInfoManager myManager;

  public NodePackageManagementService(@NotNull Project project, @NotNull String interpreterPath) {
    super();
    myProject = project;
    myNodeSettings = new NodeSettings(interpreterPath);

    // The info manager is given the same `NodeSettings` instance, so both use the same
    // interpreter.
    myManager = new NodePackageInfoManager(myNodeSettings);
  }

  @Override
  public List<RepoPackage> getAllPackages() throws IOException {
    final NodePackageListProvider provider = new NodePackageListProvider();
    final List<RepoPackage> list = provider.provide();
    // An absent registry cache becomes an empty list, so callers never receive null.
    return list == null ? Collections.<RepoPackage>emptyList() : list;
  }

  @Override
  public List<RepoPackage> reloadAllPackages() throws IOException {
    return getAllPackages();
  }

  @Override
  public Collection<InstalledPackage> getInstalledPackages() throws IOException {
    final NodeInstalledPackagesProvider provider = NodeInstalledPackagesProvider.getInstance();

    final VirtualFile dir = myProject.getBaseDir();
    // Stays null when the project has no valid base directory, and that null is passed on to the
    // provider.
    File ioDir = null;

    if (dir != null && dir.isValid() && dir.isDirectory()) {
      ioDir = new File(dir.getPath());
    }

    final Collection<NodeInstalledPackage> packages = provider.listInstalledPackages(ioDir, myNodeSettings);
    final NodeInstalledPackage[] list = packages.toArray(new NodeInstalledPackage[packages.size()]);
    Arrays.sort(list, new Comparator<NodeInstalledPackage>() {
      @Override
      public int compare(NodeInstalledPackage p1, NodeInstalledPackage p2) {
        if (p1.isGlobal() != p2.isGlobal()) {
          return p1.isGlobal() ? 1 : -1;
        }
        return p1.getName().compareTo(p2.getName());
      }
    });
    return Arrays.asList(list);
  }

  @Override
  public void installPackage(final RepoPackage repoPackage,
                             @Nullable String version,
                             final boolean forceUpgrade,
                             @Nullable String extraOptions,
                             final PackageManagementService.Listener listener,
                             final boolean installToUser) {
    final VirtualFile baseDir = myProject.getBaseDir();
    // Without a project base directory, nothing runs and the listener is never notified.
    if (baseDir == null) return;

    installPackage(repoPackage.getName(), version, new File(baseDir.getPath()), listener, extraOptions);
  }

  /**
   * Works on a pooled thread and reports back through the listener on the UI thread. The working
   * directory decides where npm installs, either the project root or, for updates, the parent of
   * the installed package's folder.
   */
  private void installPackage(@NotNull final String packageName,
                              @Nullable final String version,
                              @NotNull final File workingDir,
                              @NotNull final PackageManagementService.Listener listener,
                              @Nullable final String extraOptions) {
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        String packageAndVersion = packageName;
        if (version != null) {
          packageAndVersion += "@" + version;
        }

        final List<String> args = ContainerUtil.newArrayList("install", packageAndVersion);
        if (extraOptions != null) {
          // Options are split on runs of spaces, so `--save  --dev` adds two separate arguments.
          Collections.addAll(args, extraOptions.split(" +"));
        }

        final GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(
          workingDir,
          new File(myNodeSettings.getInterpreterPath()),
          new File(myNodeSettings.getGuessedNpmExePath()),
          args);

        // A `Ref` carries the error from this worker thread into the UI-thread callback posted in
        // `finally`.
        final Ref<String> errorMessageRef = Ref.create();

        try {
          // Posted before the process starts, and `invokeLater` keeps posting order, so the
          // listener sees started before finished. `ModalityState.any()` lets both callbacks run
          // even while a modal dialog is open.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              listener.operationStarted(packageName);
            }
          }, ModalityState.any());

          Process process = commandLine.createProcess();

          final CapturingProcessHandler processHandler = new CapturingProcessHandler(process, Charsets.UTF_8);
          // Blocks this pooled thread until npm exits and collects its stdout and stderr as UTF-8.
          final ProcessOutput output = processHandler.runProcess();

          if (output.getExitCode() != 0) {
            errorMessageRef.set(formatErrorMessage(commandLine, output));
          }
        }
        catch (ExecutionException e) {
          errorMessageRef.set(e.getMessage());
        }
        finally {
          // Runs on success, on a nonzero exit and on `ExecutionException` alike, so the listener
          // always receives a finished event.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              listener.operationFinished(packageName, errorMessageRef.get());
              scheduleFileSystemRefresh();
            }
          }, ModalityState.any());
        }
      }
    });
  }

  /**
   * Has to run on the UI thread, which the assertion enforces; the asynchronous refresh picks up
   * files that npm added or removed.
   */
  private static void scheduleFileSystemRefresh() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    final LocalFileSystem lfs = LocalFileSystem.getInstance();
    lfs.refresh(true);
  }

  @Override
  public void uninstallPackages(final List<InstalledPackage> installedPackages, final PackageManagementService.Listener listener) {
    final VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir == null) return;

    // All selected packages are uninstalled one after another on a single pooled thread, and
    // packages that are not Node packages are skipped silently.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        for (InstalledPackage installedPackage : installedPackages) {
          final NodeInstalledPackage nodeInstalledPackage = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
          if (nodeInstalledPackage != null) {
            uninstallPackage(nodeInstalledPackage, listener);
          }
        }
      }
    });
  }

  /**
   * Called on the pooled worker thread and blocks it until npm exits. It runs npm from the parent
   * of the package folder; for example, `/p/node_modules/foo` runs in `/p/node_modules`. If that
   * parent cannot be found, it logs a warning and returns without notifying the listener.
   */
  private void uninstallPackage(@NotNull final NodeInstalledPackage installedPackage,
                                @NotNull final PackageManagementService.Listener listener) {
    File workingDir = installedPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      LOG.warn("Can't determine working dir for " + installedPackage.getSourceRootDir().getAbsolutePath());
      return;
    }

    final List<String> arguments = ContainerUtil.newArrayList();
    if (installedPackage.isGlobal()) {
      // `-g` comes before the command, giving for example `-g uninstall foo` for a global package.
      arguments.add("-g");
    }
    arguments.add("uninstall");
    arguments.add(installedPackage.getName());

    final GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(
      workingDir,
      new File(myNodeSettings.getInterpreterPath()),
      new File(myNodeSettings.getGuessedNpmExePath()),
      arguments);

    final Ref<String> errorMessageRef = Ref.create();

    try {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.operationStarted(installedPackage.getName());
        }
      }, ModalityState.any());

      final Process process = commandLine.createProcess();

      final CapturingProcessHandler processHandler = new CapturingProcessHandler(process, Charsets.UTF_8);
      final ProcessOutput output = processHandler.runProcess();

      // Like install, uninstall checks only the exit code.
      if (output.getExitCode() != 0) {
        errorMessageRef.set(formatErrorMessage(commandLine, output));
      }
    }
    catch (ExecutionException e) {
      errorMessageRef.set(e.getMessage());
    }
    finally {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.operationFinished(installedPackage.getName(), errorMessageRef.get());
          scheduleFileSystemRefresh();
        }
      }, ModalityState.any());
    }
  }

  /**
   * Produces text like `\n<command line>\n\nExit code: 1`, then a stderr section and a stdout
   * section, each added only when that stream is non-empty.
   */
  private static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    final StringBuilder buf = new StringBuilder("\n");
    buf.append(commandLine.getCommandLineString());
    buf.append("\n\n");
    buf.append("Exit code: ").append(output.getExitCode());
    if (output.getStderr().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard error:\n").append(output.getStderr());
    }
    if (output.getStdout().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard output:\n").append(output.getStdout());
    }

    return buf.toString();
  }

  /**
   * When the package info is null, the consumer is never called; exceptions are passed on to it.
   */
  @Override
  public void fetchPackageVersions(String packageName, final CatchingConsumer<List<String>, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          //noinspection ConstantConditions
          consumer.consume(packageInfo.getVersions());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  /**
   * Follows the same callback rules as `fetchPackageVersions`, but passes on an HTML description
   * instead of the version list.
   */
  @Override
  public void fetchPackageDetails(String packageName, final CatchingConsumer<String, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          //noinspection ConstantConditions
          consumer.consume(packageInfo.formatHtmlDescription());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  /**
   * An update is a reinstall of the named package at the requested version, run in the parent
   * directory of the installed package's folder. Packages that are not Node packages, or whose
   * folder has no parent, return without running npm or notifying the listener.
   */
  @Override
  public void updatePackage(@NotNull InstalledPackage installedPackage,
                            @Nullable String version,
                            @NotNull PackageManagementService.Listener listener) {
    final NodeInstalledPackage nodeInstalledPackage = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
    if (nodeInstalledPackage == null) return;

    final File workingDir = nodeInstalledPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      LOG.warn("Can't determine working dir for " + nodeInstalledPackage.getSourceRootDir().getAbsolutePath());
      return;
    }

    installPackage(installedPackage.getName(), version, workingDir, listener, null);
  }
}
