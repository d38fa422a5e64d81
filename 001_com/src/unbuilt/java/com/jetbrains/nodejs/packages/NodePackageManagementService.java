/*
 * Backs the IDE's package dialog for Node.js by running npm as an external process and reporting
 * the outcome to a listener. Repository listings and installed-package lists come from provider
 * singletons, while version, detail and latest-version lookups go through a NodePackageInfoManager
 * built from the same NodePathSettings as the npm commands. Install, update and uninstall move
 * their work onto a pooled thread, guess the npm executable from the node interpreter path, and
 * run npm to completion. They then post operationStarted and operationFinished to the event
 * dispatch thread in that order, followed by an asynchronous refresh of the local file system.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodePathSettings;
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
  /**
   * Interpreter path settings shared with myManager; the npm location is guessed from them again
   * on every install or uninstall.
   */
  private NodePathSettings myNodeSettings;
  private final NodePackageInfoManager myManager;

  public NodePackageManagementService(@NotNull Project project, @NotNull String interpreterPath) {
    myProject = project;
    myNodeSettings = new NodePathSettings(interpreterPath);
    myManager = new NodePackageInfoManager(myNodeSettings);
  }

  @Override
  public List<RepoPackage> getAllPackages() throws IOException {
    return NodePackageListProvider.getInstance().provide();
  }

  @Override
  public List<RepoPackage> reloadAllPackages() throws IOException {
    // No separate reload step: it returns whatever the list provider supplies, just as
    // getAllPackages does.
    return getAllPackages();
  }

  @Override
  public Collection<InstalledPackage> getInstalledPackages() throws IOException {
    // A disposed project yields an empty list before its base dir is touched.
    if (myProject.isDisposed()) {
      return Collections.emptyList();
    }
    NodeInstalledPackagesProvider provider = NodeInstalledPackagesProvider.getInstance();
    VirtualFile dir = myProject.getBaseDir();
    // ioDir is null when the base dir is missing, stale or not a directory, and the provider
    // receives that null.
    File ioDir = dir != null && dir.isValid() && dir.isDirectory() ? new File(dir.getPath()) : null;
    Collection<NodeInstalledPackage> nodePackages = provider.listInstalledPackages(ioDir, myNodeSettings);
    NodeInstalledPackage[] array = nodePackages.toArray(new NodeInstalledPackage[nodePackages.size()]);
    // local packages first, then global ones; each group sorted by name
    Arrays.sort(array, new Comparator<NodeInstalledPackage>() {
      @Override
      public int compare(NodeInstalledPackage p1, NodeInstalledPackage p2) {
        if (p1.isGlobal() != p2.isGlobal()) {
          // A global package compares greater than a local one whatever the names, so local "zeta"
          // sorts before global "alpha".
          return p1.isGlobal() ? 1 : -1;
        }
        return p1.getName().compareTo(p2.getName());
      }
    });
    // Arrays.asList wraps the sorted array in a fixed-size list.
    return Arrays.asList(array);
  }

  @Override
  public void installPackage(RepoPackage repoPackage, @Nullable String version, boolean forceUpgrade,
                             @Nullable String extraOptions, final PackageManagementService.Listener listener, boolean installToUser) {
    VirtualFile baseDir = myProject.getBaseDir();
    // Without a project base dir the request is dropped and the listener gets no callback at all.
    if (baseDir == null) return;
    installPackage(repoPackage.getName(), version, new File(baseDir.getPath()), listener, extraOptions);
  }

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
        List<String> args = ContainerUtil.newArrayList("install", packageAndVersion);
        if (extraOptions != null) {
          // Splits on runs of spaces, so "--save  --no-optional" yields two arguments; a leading
          // space adds an empty first argument, trailing spaces add nothing.
          Collections.addAll(args, extraOptions.split(" +"));
        }
        String npmExePath = myNodeSettings.getGuessedNpmExePath();
        // When npm can't be located, the listener receives operationFinished with the error but
        // never operationStarted.
        if (npmExePath == null) {
          final String message = "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath();
          LOG.warn(message);
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              listener.operationFinished(packageName, ErrorDescription.fromMessage(message));
            }
          }, ModalityState.any());
          return;
        }
        GeneralCommandLine commandLine =
          CommandLineUtil.createNpmCommandLine(workingDir, new File(myNodeSettings.getInterpreterPath()), new
            File(npmExePath), args);
        // Carries an error text from the worker thread into the event-thread callback; it stays
        // null when npm exits with code 0.
        final Ref<String> errorMessageRef = Ref.create();
        try {
          // Posted before the process starts; invokeLater runs tasks in order, so the listener
          // sees started before finished, and ModalityState.any() lets both run even while a modal
          // dialog is open.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              listener.operationStarted(packageName);
            }
          }, ModalityState.any());
          Process process = commandLine.createProcess();
          CapturingProcessHandler processHandler = new CapturingProcessHandler(process, Charsets.UTF_8);
          // Blocks this pooled thread until npm exits, capturing stdout and stderr decoded as
          // UTF-8.
          ProcessOutput output = processHandler.runProcess();
          // Only a nonzero exit code counts as failure; text on stderr with exit code 0 is not
          // reported.
          if (output.getExitCode() != 0) {
            errorMessageRef.set(formatErrorMessage(commandLine, output));
          }
        }
        catch (ExecutionException e) {
          errorMessageRef.set(e.getMessage());
        }
        finally {
          // The finally block posts the finished callback and refresh after success, a nonzero
          // exit or an ExecutionException alike.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              listener.operationFinished(packageName, ErrorDescription.fromMessage(errorMessageRef.get()));
              NodePackageManagementService.scheduleFileSystemRefresh();
            }
          }, ModalityState.any());
        }
      }
    });
  }

  private static void scheduleFileSystemRefresh() {
    // Both callers reach this from invokeLater tasks; refresh(true) is asynchronous, so it does
    // not block the event thread.
    ApplicationManager.getApplication().assertIsDispatchThread();
    LocalFileSystem.getInstance().refresh(true);
  }

  @Override
  public void uninstallPackages(final List<InstalledPackage> installedPackages, final Listener listener) {
    VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir == null) return;
    // Packages are uninstalled one after another on a single pooled thread; entries that are not
    // NodeInstalledPackage are skipped with no listener call.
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

  private void uninstallPackage(@NotNull final NodeInstalledPackage installedPackage, @NotNull final Listener listener) {
    // npm runs in the parent of the package's source root; for /proj/node_modules/foo that is
    // /proj/node_modules.
    File workingDir = installedPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      final String message = "Cannot determine working directory for " + installedPackage.getSourceRootDir().getAbsolutePath();
      LOG.warn(message);
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(message));
        }
      }, ModalityState.any());
      return;
    }
    List<String> arguments = ContainerUtil.newArrayList();
    if (installedPackage.isGlobal()) {
      // For a global package the arguments become ["-g", "uninstall", name], with the flag before
      // the command.
      arguments.add("-g");
    }
    arguments.add("uninstall");
    arguments.add(installedPackage.getName());
    String npmExePath = myNodeSettings.getGuessedNpmExePath();
    // Same npm lookup as install: on failure only operationFinished is posted, with the error
    // message.
    if (npmExePath == null) {
      final String message = "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath();
      LOG.warn(message);
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(message));
        }
      }, ModalityState.any());
      return;
    }
    GeneralCommandLine commandLine =
      CommandLineUtil.createNpmCommandLine(workingDir, new File(myNodeSettings.getInterpreterPath()), new File(npmExePath), arguments);
    final Ref<String> errorMessageRef = Ref.create();
    try {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.operationStarted(installedPackage.getName());
        }
      }, ModalityState.any());
      Process process = commandLine.createProcess();
      CapturingProcessHandler processHandler = new CapturingProcessHandler(process, Charsets.UTF_8);
      ProcessOutput output = processHandler.runProcess();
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
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(errorMessageRef.get()));
          NodePackageManagementService.scheduleFileSystemRefresh();
        }
      }, ModalityState.any());
    }
  }

  private static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    // The message opens with a newline, then the command line and exit code; stderr and stdout
    // sections follow only when non-empty, each after a blank line.
    StringBuilder buf = new StringBuilder("\n");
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

  @Override
  public void fetchPackageVersions(String packageName, final CatchingConsumer<List<String>, Exception> consumer) {
    // Results arrive through callbacks; when the manager reports null info, the consumer is never
    // called.
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          consumer.consume(packageInfo.getVersions());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  @Override
  public void fetchPackageDetails(String packageName, final CatchingConsumer<String, Exception> consumer) {
    // Same pattern as fetchPackageVersions, but hands the consumer the HTML description instead of
    // the version list.
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          consumer.consume(packageInfo.formatHtmlDescription());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  @Override
  public void updatePackage(@NotNull final InstalledPackage installedPackage, @Nullable final String version, @NotNull final Listener listener) {
    final NodeInstalledPackage nodeInstalledPackage = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
    // Packages that are not NodeInstalledPackage are ignored and the listener receives no
    // callback.
    if (nodeInstalledPackage == null) {
      return;
    }
    // An update is an npm install run in the parent of the package's source root, with the
    // requested version and no extra options.
    File workingDir = nodeInstalledPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      // Here a missing working dir is only logged; unlike uninstall, the listener is not notified.
      LOG.warn("Can't determine working dir for " + nodeInstalledPackage.getSourceRootDir().getAbsolutePath());
      return;
    }
    installPackage(installedPackage.getName(), version, workingDir, listener, null);
  }

  @Override
  public boolean shouldFetchLatestVersionsForOnlyInstalledPackages() {
    // Latest versions are looked up only for installed packages, each through fetchLatestVersion.
    return true;
  }

  @Override
  public void fetchLatestVersion(@NotNull final InstalledPackage pkg, @NotNull final CatchingConsumer<String, Exception> consumer) {
    final String packageName = pkg.getName();
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName, false) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          consumer.consume(packageInfo.getLatestVersion());
        }
        else {
          // Unlike the versions and details lookups, missing info is still answered, as a null
          // latest version; the String cast selects the consume(String) overload over the
          // exception one.
          consumer.consume((String)null);
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }
}
