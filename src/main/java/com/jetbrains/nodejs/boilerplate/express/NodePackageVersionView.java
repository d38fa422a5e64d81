/*
 * A Swing view for picking a version of one named npm package from a combo box, next to a panel
 * that shows either a reload button or a loading spinner. setInterpreter checks the node and npm
 * executables, then either starts a load or empties the list. Loading runs on a pooled thread and
 * passes its result back on the UI thread to setVersions, which fills the combo, picks a default
 * and switches the panel back to the reload button. On the first update with filesystem caching,
 * cached versions are shown before the fresh load starts. The listener is told about a selection
 * only when it differs from the last version it was given.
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
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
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
    /**
     * Fallback list, used when the executables fail validation, loading throws, or no package info
     * comes back.
     */
    private static final NodePackageVersionList EMPTY_VERSION_LIST = NodePackageVersionList.EMPTY;

    private final String myPackageName;
    private final NodePackageVersionListener myListener;
    private final boolean myCacheOnFs;

    @NotNull
    private final ComboBox myComboBox;

    @NotNull
    private final JPanel myRefreshPanel;

    @Nullable
    private File myLatestNodeExeFile;

    @Nullable
    private File myLatestNpmExeFile;

    @Nullable
    private Status myCurrentStatus;

    /**
     * Last version passed to the listener; it starts as null, so the first non-null selection is
     * reported.
     */
    @NotNull
    private final Ref<NodePackageVersion> myLastExpressVersionRef = Ref.create(null);

    /**
     * Cleared at the end of the first doUpdate, so the cached list is read at most once.
     */
    private boolean myFirstUpdate = true;


    public NodePackageVersionView(@NotNull String packageName,
                                  @NotNull NodePackageVersionListener listener,
                                  boolean cacheOnFs) {
        myPackageName = packageName;
        myListener = listener;
        myCacheOnFs = cacheOnFs;

        myComboBox = createEmptyComboBox();

        myRefreshPanel = new JPanel(new CardLayout(0, 0));

        // Each card is keyed by its Status name, which setStatus later passes to CardLayout.show.
        addRefreshCard(Status.READY_TO_REFRESH, createRefreshActionComponent());
        addRefreshCard(Status.REFRESHING, createRefreshingComponent(myPackageName));

        setStatus(Status.READY_TO_REFRESH);

        // Both user item events and setVersions call the same check, and comparing against the
        // last reported version keeps the listener from hearing the same version twice.
        myComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                fireSelectedVersionUpdatedEventIfNeeded();
            }
        });
    }

    @NotNull
    private ComboBox createEmptyComboBox() {
        return UIHelper.createCombobox("Unavailable   ", new WithDisplayName() {
            @Override
            public String getDisplayName() {
                // The placeholder text depends on the current status, which is why setStatus
                // repaints the combo when the status changes.
                if (isLoadingVersions()) {
                    return "Loading...";
                }

                return "Unavailable";
            }
        });
    }

    private void addRefreshCard(@NotNull Status status, @NotNull Component child) {
        myRefreshPanel.add(child, status.name());
    }

    @NotNull
    private Component createRefreshActionComponent() {
        AnAction reloadAction = new AnAction("Reload " + myPackageName + " versions", null, AllIcons.Actions.Refresh) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                // Reuses the files stored by the latest setInterpreter call; the panel holding
                // this button is disabled when those files failed validation.
                asyncUpdateVersions(myLatestNodeExeFile, myLatestNpmExeFile);
            }

            @Override
            public void update(AnActionEvent e) {
                // Kept enabled at the action level, since availability is controlled by enabling
                // or disabling the whole refresh panel.
                e.getPresentation().setEnabled(true);
            }
        };

        //noinspection ConstantConditions
        return new ActionButton(reloadAction, reloadAction.getTemplatePresentation().clone(), "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    }

    @NotNull
    private static Component createRefreshingComponent(@NotNull String packageName) {
        AsyncProcessIcon loadingIcon = new AsyncProcessIcon(packageName + " versions loading");
        loadingIcon.setToolTipText("Updating " + packageName + " package versions");
        return loadingIcon;
    }

    private void fireSelectedVersionUpdatedEventIfNeeded() {
        NodePackageVersion newVersion = getVersion();
        NodePackageVersion lastVersion = myLastExpressVersionRef.get();
        // equalsNullable treats two nulls as equal, so clearing an already empty selection fires
        // nothing.
        if (!ComparatorUtil.equalsNullable(lastVersion, newVersion)) {
            myListener.onVersionSelected(newVersion);
            myLastExpressVersionRef.set(newVersion);
        }
    }

    public void setInterpreter(@NotNull String nodeExePath, @NotNull String npmExePath) {
        File nodeExe = new File(nodeExePath);
        File npmExe = new File(npmExePath);

        // Each file must be an existing regular file with an absolute path and execute permission,
        // and both must pass.
        boolean valid = validateExePath(nodeExe) && validateExePath(npmExe);

        UIUtil.setEnabled(myRefreshPanel, valid, true);

        // Stored even when invalid, so the reload action always refers to the most recent choice.
        myLatestNodeExeFile = nodeExe;
        myLatestNpmExeFile = npmExe;

        if (valid) {
            doUpdate(nodeExe, npmExe);
        }
        else {
            setVersions(EMPTY_VERSION_LIST);
        }
    }

    private static boolean validateExePath(@NotNull File exeFile) {
        return exeFile.isFile() && exeFile.isAbsolute() && exeFile.canExecute();
    }

    /**
     * The card is always shown, but the repaint and field update happen only on a real change.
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
        return ObjectUtils.tryCast(myComboBox.getSelectedItem(), NodePackageVersion.class);
    }

    @NotNull
    public JComboBox getComboBox() {
        return myComboBox;
    }

    @NotNull
    public JComponent getRefreshView() {
        return myRefreshPanel;
    }

    private void doUpdate(@NotNull final File nodeExe, @NotNull final File npmExe) {
        // The cache is read off the UI thread; back on the UI thread any cached list is shown,
        // then the real load starts. Without caching, or after the first call, the real load
        // starts at once.
        if (myFirstUpdate && myCacheOnFs) {
            // Show cached versions first, then refresh them
            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    final NodePackageInfo info = NodePackageUtil.loadCachedPackageInfo(myPackageName);

                    UIUtil.invokeLaterIfNeeded(new Runnable() {
                        @Override
                        public void run() {
                            if (info != null) {
                                NodePackageVersionList versionList = NodePackageVersionList.create(info);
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

        // Set right after scheduling, before the cached read finishes, so a quick second call
        // skips the cache and loads directly.
        myFirstUpdate = false;
    }

    private void asyncUpdateVersions(@NotNull final File nodeInterpreter,
                                     @NotNull final File npm) {

        // Switched on the calling thread before the task is queued, so the spinner and the
        // "Loading..." text appear at once.
        setStatus(Status.REFRESHING);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Starts as the empty list, so a failed load or null info leaves the combo empty
                // instead of stale.
                final Ref<NodePackageVersionList> versionListRef = Ref.create(EMPTY_VERSION_LIST);

                try {
                    NodePackageInfo info = NodePackageUtil.loadPackageInfo(nodeInterpreter.getAbsolutePath(),
                            npm.getAbsolutePath(), myPackageName, myCacheOnFs);
                    if (info != null) {
                        NodePackageVersionList versionList = NodePackageVersionList.create(info);
                        versionListRef.set(versionList);
                    }

                }
                catch (Throwable t) {
                    // Any Throwable is only logged as a warning; the finally block still hands a
                    // list to the UI thread, which resets the status.
                    String message = "Cannot load versions of " + myPackageName + " package";
                    LOG.warn(message, t);
                }
                finally {
                    UIUtil.invokeLaterIfNeeded(new Runnable() {
                        @Override
                        public void run() {
                            setVersions(versionListRef.get());
                        }
                    });
                }
            }
        };

        ApplicationManager.getApplication().executeOnPooledThread(task);
    }

    private void setVersions(@NotNull NodePackageVersionList versionList) {
        // Example: for 3.0-beta (unstable), 2.5, 2.4 (default) the beta is skipped, 2.5 is held as
        // the newest stable, then 2.4 replaces it and the loop stops. Without a default, 2.5 is
        // kept. If no version is stable, nothing is selected.
        final List<NodePackageVersion> newSortedVersions = versionList.getVersionsInDecreasingOrder();
        // Select the stable version marked as default, otherwise the newest stable one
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

        // The status is reset only after the items are replaced, so the placeholder text goes from
        // "Loading..." to "Unavailable" once the new list is in place.
        setStatus(Status.READY_TO_REFRESH);
        // Reports the new selection, which may be null for an empty list, if it differs from the
        // last one reported.
        fireSelectedVersionUpdatedEventIfNeeded();
    }

    /**
     * The constant names double as the CardLayout card keys, so renaming one changes which card
     * setStatus shows.
     */
    private static enum Status {
        READY_TO_REFRESH,
        REFRESHING
    }
}
