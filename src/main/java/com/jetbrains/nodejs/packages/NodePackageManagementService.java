/*
 * Connects npm to the IDE's generic package management service. It lists remote package names and
 * installed packages, and installs, updates and uninstalls packages by running npm through the
 * configured node interpreter. It also fetches versions and details through a package info
 * manager. Installs and updates run as a background task, and uninstalls run on a pooled thread;
 * both run npm to completion and turn a nonzero exit code or a launch failure into an error
 * message. They then notify the listener on the event thread and refresh the local file system.
 * One NodeSettings instance, built from the interpreter path, is shared by the installer, the
 * uninstaller and the info manager.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.jetbrains.nodejs.util.CommandLineUtil;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.InstalledPackage;
import com.intellij.webcore.packaging.PackageManagementService;
import com.intellij.webcore.packaging.PackageManagementServiceEx;
import com.intellij.webcore.packaging.RepoPackage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each operation reads npm and interpreter locations from myNodeSettings at call time rather than
 * caching a resolved command.
 */
public class NodePackageManagementService extends PackageManagementServiceEx {
  private static final Logger LOG = Logger.getInstance(NodePackageManagementService.class);

  private final Project myProject;
  private NodeSettings myNodeSettings;
  private final NodePackageInfoManager myManager;

  /**
   * The info manager is handed the same settings object, so metadata queries and npm commands use
   * one interpreter.
   */
  public NodePackageManagementService(@NotNull Project project, @NotNull String interpreterPath) {
    myProject = project;
    myNodeSettings = new NodeSettings(interpreterPath);
    myManager = new NodePackageInfoManager(myNodeSettings);
  }

  @Override
  public int compareVersions(@NotNull String version1, @NotNull String version2) {
    // Version ordering is left to the shared npm version comparison rather than plain string
    // order.
    return NodePackageVersionUtil.comparePackageVersions(version1, version2);
  }

  @Override
  public List<RepoPackage> getAllPackages() throws IOException {
    // Only names are listed; each becomes a RepoPackage with its other two fields null, and
    // versions and details are fetched later through fetchPackageVersions and fetchPackageDetails.
    List<String> names = NodePackageListProviderImpl.getInstance().listAllRemotePackageNames();
    return ContainerUtil.map(names, new Function<String, RepoPackage>() {
      @Override
      public RepoPackage fun(String s) {
        return new RepoPackage(s, null, null);
      }
    });
  }

  @Override
  public List<RepoPackage> reloadAllPackages() throws IOException {
    // No cache is kept here, so a reload is the same remote listing as getAllPackages.
    return getAllPackages();
  }

  @Override
  public Collection<InstalledPackage> getInstalledPackages() throws IOException {
    // A disposed project has no usable base dir, so an empty list is returned instead of querying
    // npm.
    if (myProject.isDisposed()) {
      return Collections.emptyList();
    }
    NodeInstalledPackagesProvider provider = NodeInstalledPackagesProvider.getInstance();
    VirtualFile dir = myProject.getBaseDir();
    // ioDir stays null when the base dir is absent, invalid or not a directory, and the provider
    // is called with null in that case.
    File ioDir = null;
    if (dir != null && dir.isValid() && dir.isDirectory()) {
      ioDir = new File(dir.getPath());
    }
    Collection<NodeInstalledPackage> nodePackages = provider.listInstalledPackages(ioDir, myNodeSettings);
    final NodeInstalledPackage[] array = nodePackages.toArray(new NodeInstalledPackage[nodePackages.size()]);
    // Local packages sort before global ones, then by case-sensitive name; for example local
    // "zeta" precedes global "alpha", and "Bar" precedes "alpha".
    Arrays.sort(array, new Comparator<NodeInstalledPackage>() {
      @Override
      public int compare(NodeInstalledPackage o1, NodeInstalledPackage o2) {
        if (o1.isGlobal() != o2.isGlobal()) {
          return o1.isGlobal() ? 1 : -1;
        }
        return o1.getName().compareTo(o2.getName());
      }
    });
    // Arrays.asList gives a fixed-size list backed by the sorted array.
    return Arrays.asList(array);
  }

  @Override
  public void installPackage(final RepoPackage repoPackage,
                             @Nullable String version,
                             boolean forceUpgrade,
                             @Nullable final String extraOptions,
                             final Listener listener,
                             boolean installToUser) {
    // Without a base dir the call returns without running anything, and the listener receives no
    // callback.
    VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir == null) {
      return;
    }
    // The installer runs in the base dir, so npm installs into the project rather than a chosen
    // directory.
    ProgressManager.getInstance().run(new PackageInstaller(
      myProject, myNodeSettings, repoPackage.getName(), version, new File(baseDir.getPath()), listener, extraOptions));
  }

  @Override
  public void installPackage(RepoPackage repoPackage, @Nullable String version, @Nullable String extraOptions, Listener listener, @NotNull File workingDir) {
    // Same task as the other overload, but the caller picks the working directory.
    ProgressManager.getInstance().run(new PackageInstaller(
      myProject, myNodeSettings, repoPackage.getName(), version, workingDir, listener, extraOptions));
  }

  /**
   * Must run on the event dispatch thread, which is why callers reach it only from invokeLater
   * runnables; refresh(true) is asynchronous, so new files appear in the VFS afterwards.
   */
  private static void scheduleFileSystemRefresh() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    LocalFileSystem.getInstance().refresh(true);
  }

  @Override
  public void uninstallPackages(final List<InstalledPackage> installedPackages, final Listener listener) {
    VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir == null) {
      return;
    }
    // Uninstalls block on npm, so they run on a pooled thread, one after another in list order.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        for (InstalledPackage installedPackage : installedPackages) {
          // Entries that are not NodeInstalledPackage are skipped with no listener callback.
          NodeInstalledPackage nodeInstalledPackage = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
          if (nodeInstalledPackage != null) {
            uninstallPackage(nodeInstalledPackage, listener);
          }
        }
      }
    });
  }

  private void uninstallPackage(@NotNull final NodeInstalledPackage installedPackage, @NotNull final Listener listener) {
    // npm runs in the parent of the package's source root; for a root of /p/node_modules/foo the
    // working dir is /p/node_modules.
    File workingDir = installedPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      final String message = "Cannot determine working directory for " + installedPackage.getSourceRootDir().getAbsolutePath();
      LOG.warn(message);
      // This early failure reports operationFinished without a preceding operationStarted.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(message));
        }
      }, ModalityState.any());
      return;
    }
    List<String> arguments = ContainerUtil.newArrayList();
    // The global flag goes before the command, giving arguments such as "-g uninstall foo" for a
    // global package.
    if (installedPackage.isGlobal()) {
      arguments.add("-g");
    }
    arguments.add("uninstall");
    arguments.add(installedPackage.getName());
    String npmExePath = myNodeSettings.getGuessedNpmExePath();
    if (npmExePath == null) {
      final String message =
        "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath();
      LOG.warn(message);
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(message));
        }
      }, ModalityState.any());
      return;
    }
    GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(workingDir, new File(myNodeSettings.getInterpreterPath()),
                                                                              new File(npmExePath), arguments);
    // The anonymous finally runnable cannot read a reassigned local, so the error travels in a
    // Ref; it stays null when npm exits with code zero.
    final Ref<String> errorMessageRef = Ref.create();
    try {
      // Posted with invokeLater before the process starts, so on the event queue operationStarted
      // is handled ahead of operationFinished.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          listener.operationStarted(installedPackage.getName());
        }
      }, ModalityState.any());
      CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
      // runProcess blocks this pooled thread until npm exits and collects stdout and stderr.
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
      // Because this is in finally, the listener is told of completion even when the process
      // cannot be launched; the refresh follows so the changed node_modules is picked up.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          listener.operationFinished(installedPackage.getName(), ErrorDescription.fromMessage(errorMessageRef.get()));
          scheduleFileSystemRefresh();
        }
      }, ModalityState.any());
    }
  }

  /**
   * Builds a report such as newline, command line, blank line, "Exit code: 1", then stderr and
   * stdout sections only when non-empty, stderr first.
   */
  private static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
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

  /**
   * Backgroundable task shared by both installPackage overloads and updatePackage; the false
   * constructor argument makes it non-cancellable.
   */
  private static class PackageInstaller extends Task.Backgroundable {
    @NotNull private final NodeSettings myNodeSettings;
    @NotNull private final String myPackageName;
    @Nullable private final String myVersion;
    @NotNull private final File myWorkingDir;
    @NotNull private final Listener myListener;
    @Nullable private final String myExtraOptions;
    /**
     * Set from run on the background thread and read later in the event-thread runnable; null
     * means no error was recorded.
     */
    @Nullable private String myError;

    public PackageInstaller(@Nullable Project project,
                            @NotNull NodeSettings nodeSettings,
                            @NotNull String packageName,
                            @Nullable String version,
                            @NotNull File workingDir,
                            @NotNull Listener listener,
                            @Nullable String extraOptions) {
      super(project, "Install npm module '" + packageName + "'", false);
      myNodeSettings = nodeSettings;
      myPackageName = packageName;
      myVersion = version;
      myWorkingDir = workingDir;
      myListener = listener;
      myExtraOptions = extraOptions;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      // A version turns the target into name@version, so package foo with version V becomes foo@V;
      // with no version npm picks its own.
      String packageAndVersion = myPackageName;
      if (myVersion != null) {
        packageAndVersion += "@" + myVersion;
      }
      List<String> args = ContainerUtil.newArrayList("install", packageAndVersion);
      if (myExtraOptions != null) {
        // Extra options are split on runs of spaces, so "--save  --no-optional" adds two separate
        // arguments; quoted values with spaces are not kept together.
        Collections.addAll(args, myExtraOptions.split(" +"));
      }
      final String npmExePath = myNodeSettings.getGuessedNpmExePath();
      // Without an npm path the task ends after warning, and the listener receives only
      // operationFinished with the message.
      if (npmExePath == null) {
        final String message =
          "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath();
        LOG.warn(message);
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            myListener.operationFinished(myPackageName, ErrorDescription.fromMessage(message));
          }
        }, ModalityState.any());
        return;
      }
      final GeneralCommandLine commandLine =
        CommandLineUtil.createNpmCommandLine(myWorkingDir, new File(myNodeSettings.getInterpreterPath()), new File(npmExePath),
                                                 args);
      try {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            myListener.operationStarted(myPackageName);
          }
        }, ModalityState.any());
        CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
        // As with uninstall, success is judged only by the exit code; output is kept just for the
        // error report.
        ProcessOutput output = processHandler.runProcess();
        if (output.getExitCode() != 0) {
          myError = formatErrorMessage(commandLine, output);
        }
      }
      catch (ExecutionException e) {
        myError = e.getMessage();
      }
      finally {
        // The finished callback and refresh are posted whatever happened in try, mirroring
        // uninstallPackage.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            myListener.operationFinished(myPackageName, ErrorDescription.fromMessage(myError));
            scheduleFileSystemRefresh();
          }
        }, ModalityState.any());
      }
    }
  }

  @Override
  public void fetchPackageVersions(final String packageName,
                                   final CatchingConsumer<List<String>, Exception> consumer) {
    // When the info is null the consumer is never called, so callers get neither versions nor an
    // error.
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo info) {
        if (info != null) {
          consumer.consume(info.getVersions());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  @Override
  public void fetchPackageDetails(final String packageName,
                                  final CatchingConsumer<String, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo info) {
        if (info != null) {
          // Details are returned as HTML built by the package info object.
          consumer.consume(info.formatHtmlDescription());
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        // For an info exception the consumer first receives its HTML description and then, in
        // every case, the exception itself.
        if (e instanceof NodePackageInfoException) {
          NodePackageInfoException infoException = (NodePackageInfoException)e;
          consumer.consume(infoException.formatHtmlDescription());
        }
        consumer.consume(e);
      }
    });
  }

  @Override
  public void updatePackage(@NotNull InstalledPackage installedPackage,
                            @Nullable String version,
                            @NotNull Listener listener) {
    // Updates apply only to npm packages; other kinds return silently without notifying the
    // listener.
    NodeInstalledPackage nodeInstalledPackage = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
    if (nodeInstalledPackage == null) {
      return;
    }
    // An update is an install run from the package's parent directory, with the requested version
    // and no extra options.
    File workingDir = nodeInstalledPackage.getSourceRootDir().getParentFile();
    if (workingDir == null) {
      // Here the missing working dir is only logged; unlike uninstallPackage, the listener is not
      // told.
      LOG.warn("Can't determine working dir for " + nodeInstalledPackage.getSourceRootDir().getAbsolutePath());
      return;
    }
    ProgressManager.getInstance().run(new PackageInstaller(myProject, myNodeSettings, installedPackage.getName(), version, workingDir,
                                                           listener, null));
  }

  @Override
  public boolean shouldFetchLatestVersionsForOnlyInstalledPackages() {
    // Tells the framework to ask for latest versions only of installed packages, matching
    // fetchLatestVersion's use of InstalledPackage.
    return true;
  }

  @Override
  public void fetchLatestVersion(@NotNull InstalledPackage pkg, @NotNull final CatchingConsumer<String, Exception> consumer) {
    final String packageName = pkg.getName();
    // The extra false argument is passed through to the info manager unchanged.
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName, false) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo info) {
        if (info != null) {
          consumer.consume(info.getLatestVersion());
        }
        else {
          // The cast selects the String overload of consume, so a missing package yields a null
          // latest version rather than no call.
          consumer.consume((String)null);
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        // Exceptions are forwarded unchanged, without the HTML handling used in
        // fetchPackageDetails.
        consumer.consume(e);
      }
    });
  }
}
