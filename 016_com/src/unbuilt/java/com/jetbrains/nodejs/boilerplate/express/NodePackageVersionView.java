/*
 * Shows a combo box of versions of one npm package next to a card panel that holds either a reload
 * button or a loading spinner. update() starts loading: on its first call, if caching is on,
 * cached package info is read on a pooled thread and shown first, then the registry's dist tags
 * are requested. Every result reaches setVersions on the UI thread, which refills the combo, picks
 * a default version and tells the listener when the selection changed. The status field drives
 * both the card shown and the combo's placeholder text.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.icons.AllIcons;
import com.intellij.javascript.nodejs.packageJson.NpmRegistryService;
import com.intellij.javascript.nodejs.packages.NodePackageInfo;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;
import com.jetbrains.nodejs.util.ui.WithDisplayName;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public class NodePackageVersionView {
  private final String myPackageName;
  private final NodePackageVersionListener myListener;
  private final boolean myCacheOnFs;
  private final ComboBox myComboBox;
  private final JPanel myRefreshPanel;
  private Status myCurrentStatus;

  /**
   * Last version sent to the listener, kept so that the same non-null selection is not reported
   * twice.
   */
  private final Ref<NodePackageVersion> myLastExpressVersionRef = Ref.create(null);
  /**
   * Only the first update() call may read the on-disk cache; later calls go straight to the
   * registry.
   */
  private boolean myFirstUpdate = true;

  public NodePackageVersionView(@NotNull String packageName, @NotNull NodePackageVersionListener listener, boolean cacheOnFs) {
    myPackageName = packageName;
    myListener = listener;
    myCacheOnFs = cacheOnFs;
    // The placeholder text reads the current status, which is why setStatus repaints the combo
    // when the status changes.
    myComboBox = createEmptyComboBox();
    myRefreshPanel = new JPanel(new CardLayout());

    // Cards are registered under the Status enum names, so setStatus can show a card by
    // status.name().
    addRefreshCard(Status.READY_TO_REFRESH, createRefreshActionComponent());
    addRefreshCard(Status.REFRESHING, createRefreshingComponent(myPackageName));

    setStatus(Status.READY_TO_REFRESH);
    myComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Swing can send more than one item event for a single change; the dedupe check keeps the
        // listener from hearing the same version again.
        fireSelectedVersionUpdatedEventIfNeeded();
      }
    });
  }

  @NotNull
  private ComboBox createEmptyComboBox() {
    return UIHelper.createCombobox("Unavailable   ", new WithDisplayName() {
      @Override
      public String getDisplayName() {
        return isLoadingVersions()
               ? "Loading..."
               : "Unavailable";
      }
    });
  }

  private void addRefreshCard(@NotNull Status status, @NotNull Component child) {
    myRefreshPanel.add(child, status.name());
  }

  @NotNull
  private Component createRefreshActionComponent() {
    AnAction refreshAction = new AnAction("Reload " + myPackageName + " versions", null, AllIcons.Actions.Refresh) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        asyncUpdateVersions();
      }

      @Override
      public void update(AnActionEvent e) {
        // The button stays enabled even while a refresh is running, so a second reload can be
        // started on top of the first.
        e.getPresentation().setEnabled(true);
      }
    };
    return new ActionButton(refreshAction, refreshAction.getTemplatePresentation().clone(), "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
  }

  @NotNull
  private static Component createRefreshingComponent(@NotNull String packageName) {
    AsyncProcessIcon icon = new AsyncProcessIcon(packageName + " versions loading");
    icon.setToolTipText("Updating " + packageName + " package versions");
    return icon;
  }

  private void fireSelectedVersionUpdatedEventIfNeeded() {
    NodePackageVersion newVersion = getVersion();
    NodePackageVersion lastVersion = myLastExpressVersionRef.get();
    // A null selection always passes the check, so the listener hears null again each time, even
    // if the last report was also null.
    if (newVersion == null || !newVersion.equals(lastVersion)) {
      myListener.onVersionSelected(newVersion);
      myLastExpressVersionRef.set(newVersion);
    }
  }

  private void setStatus(@NotNull Status status) {
    CardLayout layout = (CardLayout) myRefreshPanel.getLayout();
    layout.show(myRefreshPanel, status.name());
    // The card is shown on every call, but the combo is repainted only on a real change, switching
    // its placeholder between "Loading..." and "Unavailable".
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
  public ComboBox getComboBox() {
    return myComboBox;
  }

  @NotNull
  public JComponent getComponent() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(myComboBox);
    panel.add(Box.createHorizontalStrut(5));
    panel.add(myRefreshPanel);
    return panel;
  }

  public void update() {
    // With the cache, the read runs off the UI thread and the result comes back on it. If cached
    // info exists, it fills the combo before the registry request starts, so the user sees
    // versions while the network call runs.
    if (myFirstUpdate && myCacheOnFs) {
      setStatus(Status.REFRESHING);
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        NodePackageInfo cachedInfo = NodePackageUtil.loadCachedPackageInfo(myPackageName);
        UIUtil.invokeLaterIfNeeded(() -> {
          if (cachedInfo != null) {
            NodePackageVersionList list = NodePackageVersionList.create(cachedInfo);
            setVersions(list);
          }
          asyncUpdateVersions();
        });
      });
    }
    else {
      asyncUpdateVersions();
    }
    // This is set right away, before the pooled task finishes, so a quick second call skips the
    // cache.
    myFirstUpdate = false;
  }

  private void asyncUpdateVersions() {
    setStatus(Status.REFRESHING);
    Promise<List<Pair<String, SemVer>>> tagToVersionPromise =
      NpmRegistryService.getInstance().asyncUpdateAndGetPackageDistTags(myPackageName);

    // Success fills the version list; if the registry request fails the status returns to
    // READY_TO_REFRESH so the user can retry.
    tagToVersionPromise.onSuccess(value -> {
      // Tag names are dropped and only each tag's raw version string is kept. The first entry, or
      // null when the registry returned no tags, goes into create as the second argument.
      List<String> versions = ContainerUtil.map(value, pair -> pair.getSecond().getRawVersion());
      NodePackageVersionList list = NodePackageVersionList.create(versions, ContainerUtil.getFirstItem(versions));
      // Promise callbacks may run off the UI thread, so the combo and status are only touched
      // through invokeLaterIfNeeded.
      UIUtil.invokeLaterIfNeeded(() -> setVersions(list));
    });
    tagToVersionPromise.onError(error -> UIUtil.invokeLaterIfNeeded(() -> setStatus(Status.READY_TO_REFRESH)));
  }

  private void setVersions(@NotNull NodePackageVersionList versionList) {
    List<NodePackageVersion> newSortedVersions = versionList.getVersionsInDecreasingOrder();
    NodePackageVersion newSelectedVersion = null;

    for (NodePackageVersion version : newSortedVersions) {
      // Unstable versions are never chosen. The newest stable version is the fallback, but a
      // stable one flagged select-by-default wins. For [3.0.0-beta, 2.1.0, 2.0.0 flagged], 2.0.0
      // is chosen; without the flag, 2.1.0. If no version is stable, nothing is selected.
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
    setStatus(Status.READY_TO_REFRESH);
    // updateItems may already have fired the item listener. The dedupe check in the fire method
    // keeps this call from repeating a report of the same version.
    fireSelectedVersionUpdatedEventIfNeeded();
  }

  private enum Status {
    READY_TO_REFRESH, REFRESHING
  }
}
