/*
 * Keeps a combo box of one npm package's versions in step with the chosen Node and npm
 * executables, beside a card panel that shows either a reload button or a spinner. setInterpreter
 * checks both paths and then either clears the list or starts an update. On the first update with
 * caching on, versions cached on disk are shown before a pooled-thread task queries npm. Each
 * result goes back to the event thread through setVersions. setVersions fills the combo, picks a
 * default, resets the status card and notifies the listener. The listener also hears each user
 * selection that changes the version.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.ui.SwingHelper;
import com.jetbrains.nodejs.packages.NodePackageInfo;
import com.jetbrains.nodejs.packages.NodePackageUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;
import com.jetbrains.nodejs.util.ui.WithDisplayName;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageVersionView {
  private static final Logger LOG = Logger.getInstance(NodePackageVersionView.class);

  private static final NodePackageVersionList EMPTY_VERSION_LIST = NodePackageVersionList.EMPTY;

  private final String myPackageName;
  private final NodePackageVersionListener myListener;
  /**
   * When true, the first update shows the disk cache before querying npm, and the flag is also
   * passed on to loadPackageInfo.
   */
  private final boolean myCacheOnFs;
  private final ComboBox myComboBox;
  private final JPanel myRefreshPanel;
  /**
   * Paths from the last setInterpreter call, whether they were valid or not; the reload button
   * reuses them.
   */
  private File myLatestNodeExeFile;
  private File myLatestNpmExeFile;
  /**
   * Null until the constructor's first setStatus call; the combo's placeholder text reads it.
   */
  private Status myCurrentStatus;
  /**
   * Last version sent to the listener, compared by raw version string so that repeated item events
   * for the same version are not sent again.
   */
  private final Ref<NodePackageVersion> myLastExpressVersionRef = Ref.create(null);
  /**
   * Cleared by the first doUpdate, so the disk cache is read at most once per view.
   */
  private boolean myFirstUpdate = true;

  public NodePackageVersionView(@NotNull String packageName, @NotNull NodePackageVersionListener listener, boolean cacheOnFs) {
    myPackageName = packageName;
    myListener = listener;
    myCacheOnFs = cacheOnFs;
    myComboBox = createEmptyComboBox();
    myRefreshPanel = new JPanel(new CardLayout());

    addRefreshCard(Status.READY_TO_REFRESH, createRefreshActionComponent());
    addRefreshCard(Status.REFRESHING, createRefreshingComponent(myPackageName));
    // Shown before any update so the reload button is visible; this also sets myCurrentStatus,
    // which the placeholder text reads.
    setStatus(Status.READY_TO_REFRESH);

    // Swing sends item events for both deselection and selection; the equality check in the fire
    // method keeps the listener to one call per real change.
    myComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        fireSelectedVersionUpdatedEventIfNeeded();
      }
    });
  }

  @NotNull
  private ComboBox createEmptyComboBox() {
    // The display-name object reads the current status each time, so its text becomes Loading...
    // while a refresh runs; setStatus repaints the combo so this text follows.
    ComboBox comboBox = UIHelper.createCombobox("Unavailable   ", new WithDisplayName() {
      @Override
      public String getDisplayName() {
        return isLoadingVersions() ? "Loading..." : "Unavailable";
      }
    });

    //noinspection ConstantConditions
    return comboBox;
  }

  private void addRefreshCard(@NotNull Status status, @NotNull Component child) {
    myRefreshPanel.add(child, status.name());
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  private Component createRefreshActionComponent() {
    AnAction reloadAction = new AnAction("Reload " + myPackageName + " versions", null, AllIcons.Actions.Refresh) {
      public void actionPerformed(AnActionEvent e) {
        asyncUpdateVersions(myLatestNodeExeFile, myLatestNpmExeFile);
      }
      @Override
      public void update(AnActionEvent e) {
        // Keeps the action enabled whatever the event context.
        e.getPresentation().setEnabled(true);
      }
    };
    final ActionButton button = new ActionButton(reloadAction,
                                                 reloadAction.getTemplatePresentation().clone(),
                                                 "unknown",
                                                 ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    return button;
  }

  @NotNull
  private static Component createRefreshingComponent(@NotNull String packageName) {
    AsyncProcessIcon icon = new AsyncProcessIcon(packageName + " versions loading");
    icon.setToolTipText("Updating " + packageName + " package versions");
    return icon;
  }

  /**
   * Sends the current selection, possibly null, only when its raw version differs from the last
   * one sent; refilling the list with the same selected 4.16.0 sends nothing.
   */
  private void fireSelectedVersionUpdatedEventIfNeeded() {
    NodePackageVersion newVersion = getVersion();
    NodePackageVersion lastVersion = myLastExpressVersionRef.get();
    if (!ComparatorUtil.equalsNullable(lastVersion, newVersion)) {
      myListener.onVersionSelected(newVersion);
      myLastExpressVersionRef.set(newVersion);
    }
  }

  public void setInterpreter(@NotNull String nodeExePath, @NotNull String npmExePath) {
    File nodeExe = new File(nodeExePath);
    File npmExe = new File(npmExePath);
    // Each path must name an existing, absolute, executable file; a bare 'node' fails the absolute
    // check even if it is on the PATH.
    boolean valid = validateExePath(nodeExe) && validateExePath(npmExe);
    UIUtil.setEnabled(myRefreshPanel, valid, true);
    // Stored whether or not they are valid, so Reload always retries the latest paths.
    myLatestNodeExeFile = nodeExe;
    myLatestNpmExeFile = npmExe;
    if (valid) {
      doUpdate(nodeExe, npmExe);
    }
    else {
      // Clearing the list also sends a null selection to the listener if a version was selected
      // before.
      setVersions(EMPTY_VERSION_LIST);
    }
  }

  private static boolean validateExePath(@NotNull File exeFile) {
    return exeFile.isFile() && exeFile.isAbsolute() && exeFile.canExecute();
  }

  /**
   * CardLayout.show runs every time, but the repaint and the field change happen only on a real
   * transition.
   */
  private void setStatus(@NotNull Status status) {
    final CardLayout layout = (CardLayout)myRefreshPanel.getLayout();
    layout.show(myRefreshPanel, status.name());
    if (myCurrentStatus != status) {
      myComboBox.repaint();
      myCurrentStatus = status;
    }
  }

  boolean isLoadingVersions() {
    return myCurrentStatus == Status.REFRESHING;
  }

  @Nullable
  public NodePackageVersion getVersion() {
    return (NodePackageVersion)ObjectUtils.tryCast(myComboBox.getSelectedItem(), NodePackageVersion.class);
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  public JComboBox getComboBox() {
    return myComboBox;
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  public JComponent getRefreshView() {
    return myRefreshPanel;
  }

  private void doUpdate(@NotNull final File nodeExe, @NotNull final File npmExe) {
    // Only the first update with caching on reads the disk cache. That read runs off the event
    // thread, and the cached list and the live fetch are both started back on it, so the cached
    // list shows while npm is queried.
    if (myFirstUpdate && myCacheOnFs) {
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          final NodePackageInfo info = NodePackageUtil.loadCachedPackageInfo(myPackageName);
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              if (info != null) {
                final NodePackageVersionList versionList = NodePackageVersionList.create(info);
                setVersions(versionList);
              }
              asyncUpdateVersions(nodeExe, npmExe);
            }
          });
        }
      });
    }
    else {
      asyncUpdateVersions(nodeExe, npmExe);
    }
    // Set right after the first call even though the cache read may still be pending, so a quick
    // second setInterpreter goes straight to npm.
    myFirstUpdate = false;
  }

  private void asyncUpdateVersions(@NotNull final File nodeInterpreter, @NotNull final File npm) {
    // Switch to the spinner before the task starts; setVersions switches back when it ends.
    setStatus(Status.REFRESHING);

    final Runnable task = new Runnable() {
      @Override
      public void run() {
        // Defaults to the empty list, so a null result or any thrown error still clears the combo.
        final Ref<NodePackageVersionList> versionListRef = Ref.create(EMPTY_VERSION_LIST);
        try {
          final NodePackageInfo info = NodePackageUtil.loadPackageInfo(nodeInterpreter.getAbsolutePath(),
                                                                       npm.getAbsolutePath(),
                                                                       myPackageName,
                                                                       myCacheOnFs);
          if (info != null) {
            versionListRef.set(NodePackageVersionList.create(info));
          }
        }
        catch (Throwable t) {
          final String message = "Cannot load versions of " + myPackageName + " package";
          LOG.warn(message, t);
        }
        finally {
          // Runs in finally so the status always returns to ready, even after a failure.
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              final NodePackageVersionList versionList = versionListRef.get();
              setVersions(versionList);
            }
          });
        }
      }
    };

    ApplicationManager.getApplication().executeOnPooledThread(task);
  }

  /**
   * Takes the first stable version in the decreasing list, unless a later stable one is flagged
   * select-by-default. Example: [5.0.0-alpha.1, 4.17.1, 4.16.0 flagged] skips the alpha, takes
   * 4.17.1, then stops at 4.16.0. With no stable version, nothing is selected.
   */
  private void setVersions(@NotNull NodePackageVersionList versionList) {
    final List<NodePackageVersion> newSortedVersions = versionList.getVersionsInDecreasingOrder();
    NodePackageVersion newSelectedVersion = null;
    for (NodePackageVersion version : newSortedVersions) {
      if (!version.isStable()) {
        continue;
      }
      if (newSelectedVersion == null) {
        newSelectedVersion = version;
      }
      if (version.isSelectByDefault()) {
        newSelectedVersion = version;
        break;
      }
    }
    SwingHelper.updateItems(myComboBox, newSortedVersions, newSelectedVersion);
    setStatus(Status.READY_TO_REFRESH);
    fireSelectedVersionUpdatedEventIfNeeded();
  }

  /**
   * The names double as CardLayout keys for the refresh panel.
   */
  private enum Status {
    READY_TO_REFRESH,
    REFRESHING
  }
}
