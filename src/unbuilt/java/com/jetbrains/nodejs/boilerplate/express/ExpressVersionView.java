/*
 * Shows a combo box of Express package versions next to a refresh control that switches between a
 * reload button and a spinner. updateUsingPaths is the entry point: it records the node and npm
 * files, asks the listener whether they are valid, and either clears the list or starts loading.
 * Versions come from running npm "info express" on a pooled thread with a 120-second limit. The
 * output is parsed, cached in application-wide properties alongside the npm path, and applied on
 * the UI thread. Each applied list picks a default selection, and the listener hears about the
 * selection only when it actually changes.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.ui.SwingHelper;
import com.jetbrains.nodejs.util.CommandLineUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;
import com.jetbrains.nodejs.util.ui.WithDisplayName;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressVersionView {
  private static final Logger LOG = Logger.getInstance(ExpressVersionView.class);
  /**
   * Shown when the paths are invalid, and used as the fallback result whenever loading or parsing
   * fails.
   */
  private static final ExpressVersionList EMPTY_VERSION_LIST = new ExpressVersionList(Collections.<ExpressVersion>emptyList(), null);
  /**
   * The JSON and the npm path it came from are stored together, so a cached list is reused only
   * for the same npm path.
   */
  private static final String VERSIONS_CONTENT_JSON_CACHE_KEY = "EXPRESS_NODE_APP.VERSIONS.CONTENT.JSON";
  private static final String VERSIONS_NPM_PATH_CACHE_KEY = "EXPRESS_NODE_APP.VERSIONS.NPM_PATH";
  //Listener
  private final ExpressVersionListener myListener;
  // Components
  private final JComboBox myComboBox;
  private final JPanel     myRefreshPanel;
  // States
  private        File            myLatestNodeFile;
  private        File            myLatestNpmFile;
  /**
   * Null until the constructor sets IDLE; the combo box's placeholder text reads it through
   * isLoadingVersions.
   */
  private        RefreshStatus   myCurrentRefreshStatus;
  /**
   * The selection last reported to the listener; starting at null means the first non-null
   * selection always fires.
   */
  private final  Ref<ExpressVersion> myLastExpressVersionRef = Ref.create(null);
  /**
   * Set on the first doUpdate, so the cache is read at most once per view.
   */
  private boolean myCacheUsed = false;

  public ExpressVersionView(@NotNull ExpressVersionListener listener) {
    myListener = listener;
    myComboBox = createEmptyComboBox();
    myRefreshPanel = new JPanel(new CardLayout(0, 0));

    // Cards are named after the enum constants so setRefreshStatus can show them by name.
    addRefreshCard(RefreshStatus.IDLE, createRefreshIdleComponent());
    addRefreshCard(RefreshStatus.IN_PROGRESS, createRefreshInProgressComponent());

    setRefreshStatus(RefreshStatus.IDLE);

    myComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Both the deselect and select events of one change land here, but the comparison lets
        // only one notification through.
        fireSelectedVersionUpdatedEventIfNeeded();
      }
    });
  }

  // create default empty combo box
  private JComboBox createEmptyComboBox() {
    // The placeholder text depends on the refresh status at the moment it is asked for, which is
    // why setRefreshStatus repaints the combo box when the status changes.
    return UIHelper.createCombobox("Unavailable   ", new WithDisplayName() {
      @Override
      public String getDisplayName() {
        if (isLoadingVersions()) {
          return "Loading...";
        }
        return "Unavailable";
      }
    });
  }

  // add refresh card
  private void addRefreshCard(@NotNull RefreshStatus refreshStatus, @NotNull Component child) {
    myRefreshPanel.add(child, refreshStatus.name());
  }

  @NotNull
  private Component createRefreshIdleComponent() {
    AnAction reloadAction = new AnAction("Reload express versions", null, AllIcons.Actions.Refresh) {
      public void actionPerformed(AnActionEvent e) {
        // A manual reload skips the cache and always runs the live npm query.
        asyncUpdateVersions(myLatestNodeFile, myLatestNpmFile);
      }

      @Override
      public void update(AnActionEvent e) {
        // The button is always enabled by itself; updateUsingPaths disables the whole refresh
        // panel when the paths are invalid.
        e.getPresentation().setEnabled(true);
      }
    };

    ActionButton button = new ActionButton(
      reloadAction,
      reloadAction.getTemplatePresentation().clone(),
      "Node.Express.Project.Generator.Reload",
      ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    );

    return button;
  }

  @NotNull
  private static Component createRefreshInProgressComponent() {
    AsyncProcessIcon icon = new AsyncProcessIcon("Express versions loading");
    icon.setToolTipText("Updating express package versions");
    return icon;
  }

  private void fireSelectedVersionUpdatedEventIfNeeded() {
    ExpressVersion newExpressVersion = getExpressVersion();
    ExpressVersion lastExpressVersion = myLastExpressVersionRef.get();

    // Null-safe comparison: going from null to null fires nothing, while going from 4.16 to null
    // fires with null.
    if (!ComparatorUtil.equalsNullable(lastExpressVersion, newExpressVersion)) {
      myListener.selectedVersionUpdated(newExpressVersion);
      myLastExpressVersionRef.set(newExpressVersion);
    }
  }

  // update using path to node & node package manager
  public void updateUsingPaths(@NotNull String nodePath, @NotNull String npmPath) {
    File nodeFile = new File(nodePath);
    File npmFile = new File(npmPath);
    myLatestNodeFile = nodeFile;
    myLatestNpmFile = npmFile;

    // The listener receives no arguments here, so it must check the paths from its own state.
    boolean valid = myListener.validateNodeAndNpmPaths();
    UIUtil.setEnabled(myRefreshPanel, valid, true);

    if (valid) {
      doUpdate(nodeFile, npmFile);
    } else {
      // Clearing also returns the status to IDLE and reports a null selection if a version was
      // selected before.
      setVersions(EMPTY_VERSION_LIST);
    }
  }

  // set refresh status
  private void setRefreshStatus(@NotNull RefreshStatus refreshStatus) {
    CardLayout layout = (CardLayout) myRefreshPanel.getLayout();
    layout.show(myRefreshPanel, refreshStatus.name());
    // Repaint only on a real status change so the combo box text switches between "Loading..." and
    // "Unavailable".
    if (myCurrentRefreshStatus != refreshStatus) {
      myComboBox.repaint();
      myCurrentRefreshStatus = refreshStatus;
    }
  }

  // is loading versions
  boolean isLoadingVersions() {
    return myCurrentRefreshStatus == RefreshStatus.IN_PROGRESS;
  }

  // get express version
  @Nullable
  public ExpressVersion getExpressVersion() {
    // Returns null when nothing is selected or the selected item is not an ExpressVersion, such as
    // in an empty combo box.
    return ObjectUtils.tryCast(myComboBox.getSelectedItem(), ExpressVersion.class);
  }

  // get combo box
  @NotNull
  public JComboBox getComboBox() {
    return myComboBox;
  }

  // get refresh view
  @NotNull
  public JComponent getRefreshView() {
    return myRefreshPanel;
  }

  // do update
  private void doUpdate(@NotNull final File nodeInterpreter, @NotNull final File npm) {
    // On the first call, the cached JSON is read off the UI thread and shown before the live query
    // starts. Later calls go straight to the live query.
    if (!myCacheUsed) {
      myCacheUsed = true;

      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          ExpressVersionList versionList = null;
          String json = restoreExpressVersionsJson(npm);
          // An empty string means no cache for this npm path. Parse failures are swallowed, so a
          // bad cache only means waiting for the live result.
          if (!StringUtil.isEmptyOrSpaces(json)) {
            try {
              versionList = ExpressVersionList.parseJsonContent(json);
            }
            catch (Throwable ignored) {
            }
          }
          final ExpressVersionList finalVersionList = versionList;

          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              if (finalVersionList != null) {
                setVersions(finalVersionList);
              }
              // This must follow setVersions: setVersions resets the status to IDLE, and calling
              // it afterwards would hide the spinner while the live query is still running.
              asyncUpdateVersions(nodeInterpreter, npm);
            }
          });
        }
      });
    }
    else {
      asyncUpdateVersions(nodeInterpreter, npm);
    }
  }

  // async update versions
  private void asyncUpdateVersions(@NotNull final File nodeInterpreter, @NotNull final File npm) {
    // The spinner is shown on the calling thread before the background work begins.
    setRefreshStatus(RefreshStatus.IN_PROGRESS);
    Runnable task = new Runnable() {
      public void run() {
        File workingDir = null;
        try {
          // A fresh temporary directory serves as npm's working directory; if creating it fails,
          // null is passed instead.
          workingDir = FileUtil.createTempDirectory("npm-info-express", null, false);
        }
        catch (Exception e) {
          LOG.warn("Can't create temporary directory, working directory won't be specified.");
        }

        // Starts as the empty list, so any exception below still ends with an empty combo box and
        // IDLE status.
        final Ref<ExpressVersionList> expressVersionListRef = Ref.create(EMPTY_VERSION_LIST);
        try {
          GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(
            workingDir,
            nodeInterpreter,
            npm,
            Lists.newArrayList("info", "express")
          );

          ProcessOutput output = runCommand(commandLine, (int) TimeUnit.SECONDS.toMillis(120));
          int exitCode = output.getExitCode();
          // Timeout is checked first because runCommand sets no exit code when the process is
          // killed.
          if (output.isTimeout()) {
            throw new ExecutionException("Command '" + commandLine.getCommandLineString() + "' is timed out.");
          }
          else if (exitCode != 0) {
            String message = "Exit code of '" +
                             commandLine.getCommandLineString() +
                             "' is " +
                             exitCode +
                             ". Stdout:\n" +
                             output.getStdout() +
                             "\n\nstderr:\n" +
                             output.getStderr();

            throw new ExecutionException(message);
          }
          else {
            String stdout = output.getStdout();
            // Exit code 0 with blank output is still treated as a failure.
            if (StringUtil.isEmptyOrSpaces(stdout)) {
              throw new RuntimeException("Got empty stdout, exit code: 0, stderr:\n" + output.getStderr());
            }

            expressVersionListRef.set(ExpressVersionList.parseJsonContent(stdout));
            // The output is cached only after it parses, so unparsable output never reaches the
            // cache.
            storeExpressVersionsJson(npm, stdout);
          }
        }
        catch (Throwable t) {
          LOG.warn("Can't load versions of express module", t);
        }
        finally {
          // Running in finally guarantees setVersions on the UI thread after both success and
          // failure, which always returns the refresh control to IDLE.
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              setVersions(expressVersionListRef.get());
            }
          });
        }
      }
    };
    ApplicationManager.getApplication().executeOnPooledThread(task);
  }

  // run command
  @NotNull
  private static ProcessOutput runCommand(@NotNull GeneralCommandLine commandLine, int timeoutInMilliseconds)
    throws ExecutionException {
    Process process = commandLine.createProcess();
    final OSProcessHandler processHandler = new KillableColoredProcessHandler(
      process,
      commandLine.getCommandLineString(),
      Charsets.UTF_8
    );

    final ProcessOutput output = new ProcessOutput();
    processHandler.addProcessListener(new ProcessAdapter() {
      // Stderr text is collected separately; system messages from the handler are dropped, and
      // everything else counts as stdout.
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        if (outputType == ProcessOutputTypes.STDERR) {
          output.appendStderr(event.getText());
        }
        else if (outputType != ProcessOutputTypes.SYSTEM) {
          output.appendStdout(event.getText());
        }
      }
    });

    // startNotify starts reading the streams; the wait is bounded, and on expiry the process is
    // destroyed and the output marked as timed out.
    processHandler.startNotify();
    if (processHandler.waitFor(timeoutInMilliseconds)) {
      // exitValue is only read after waitFor reports termination, so it cannot throw for a running
      // process.
      output.setExitCode(process.exitValue());
    }
    else {
      processHandler.destroyProcess();
      output.setTimeout();
    }

    return output;
  }

  // set versions
  private void setVersions(@NotNull ExpressVersionList versionList) {
    ImmutableList<ExpressVersion> newSortedVersions = versionList.getVersionsInDecreasingOrder();
    //find default version
    ExpressVersion newSelectedVersion = null;
    // Unstable versions are never selected. The default is the first stable version flagged
    // selectByDefault, otherwise the newest stable one. For [5.0.0-beta, 4.17 stable, 4.16 stable
    // and flagged], the result is 4.16; without the flag it is 4.17; with no stable versions it is
    // null.
    for (ExpressVersion version : newSortedVersions) {
      if (!version.isStable()) continue;
      if (newSelectedVersion == null) {
        newSelectedVersion = version;
      }
      if (version.isSelectByDefault()) {
        newSelectedVersion = version;
        break;
      }
    }
    SwingHelper.updateItems(myComboBox, newSortedVersions, newSelectedVersion);
    setRefreshStatus(RefreshStatus.IDLE);
    // Fired after the items are replaced, because replacing them may change the selection without
    // a matching item event.
    fireSelectedVersionUpdatedEventIfNeeded();
  }

  // store express versions JSON
  private static void storeExpressVersionsJson(@NotNull File npm, @NotNull String json) {
    // Application-level properties, so the cache is shared across projects and holds one npm path
    // at a time.
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    propertiesComponent.setValue(VERSIONS_CONTENT_JSON_CACHE_KEY, json);
    propertiesComponent.setValue(VERSIONS_NPM_PATH_CACHE_KEY, npm.getAbsolutePath());
  }

  @NotNull
  // restore express versions JSON
  private static String restoreExpressVersionsJson(@NotNull File npm) {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    // notNullize keeps equals from failing when nothing has been stored yet; an empty path never
    // matches a real absolute path.
    String oldNpmPath = StringUtil.notNullize(propertiesComponent.getValue(VERSIONS_NPM_PATH_CACHE_KEY));
    String json = null;

    if (oldNpmPath.equals(npm.getAbsolutePath())) {
      json = propertiesComponent.getValue(VERSIONS_CONTENT_JSON_CACHE_KEY);
    }

    return StringUtil.notNullize(json);
  }

  /**
   * Each constant names a card in the refresh panel.
   */
  private enum RefreshStatus {
    IDLE,
    IN_PROGRESS,
  }
}
