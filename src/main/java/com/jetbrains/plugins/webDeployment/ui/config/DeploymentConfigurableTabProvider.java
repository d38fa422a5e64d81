package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.jetbrains.annotations.Nullable;

import javax.swing.event.ChangeListener;
import java.util.List;
import java.util.function.Supplier;

/**
 * Adds a tab to each server of the Deployment page, and keeps what its tabs edit (in its SharedDataHolder) in step with the
 * servers listed there: loaded on reset, copied with a server, stored on apply.
 */
public abstract class DeploymentConfigurableTabProvider {
  /**
   * Each provider registered here adds one tab to every server.
   */
  public static final ExtensionPointName<DeploymentConfigurableTabProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.plugins.webDeployment.deploymentConfigurableTabProvider");

  /** The server whose settings a tab belongs to, as its connection tab shows it now. */
  public interface ServerStateProvider {
    Deployable compute();

    String getServerId();

    String getServerName();

    void updatePassword(SettingsDeployable server);

    void addListener(ChangeListener listener, Disposable parentDisposable);
  }

  /**
   * Null means this provider adds no tab for this server.
   */
  @Nullable
  public abstract DeploymentConfigurableTab createTab(Project project, ServerStateProvider serverStateProvider, SharedDataHolder sharedData);

  /** Loads the data of all servers into the holder. */
  public abstract void reset(Project project, SharedDataHolder sharedData);

  /** Stores the holder's data of the servers now listed; called once the servers are stored. */
  public abstract void apply(Project project, List<SettingsDeployable> servers, SharedDataHolder sharedData);

  /**
   * Gives the copy its own entry in the holder, taken from the source server.
   */
  public abstract void copyData(Project project, SettingsDeployable from, SettingsDeployable to, SharedDataHolder sharedData);

  /** Whether the holder has for the server what is stored for it. */
  public abstract boolean dataIsEqual(Project project, SettingsDeployable original, SettingsDeployable current, SharedDataHolder sharedData);

  /**
   * Default: the provider keeps nothing apart from per-server data.
   */
  public boolean isNonServerDataModified(Project project, SharedDataHolder sharedData) {
    return false;
  }

  public boolean isDisplayInBold(Project project, SettingsDeployable server, SharedDataHolder sharedData) {
    return false;
  }

  /**
   * Called so the holder gets an entry for the new server.
   */
  public abstract void onItemCreated(Project project, SettingsDeployable newItem, List<SettingsDeployable> items, SharedDataHolder sharedData);

  /**
   * Called so the holder drops the deleted server's entry.
   */
  public abstract void onItemDeleted(Project project, SettingsDeployable item, List<SettingsDeployable> items, SharedDataHolder sharedData);

  /**
   * Adds no actions by default.
   */
  public void createActions(boolean fromPopup, Project project, List<AnAction> actions, Supplier<SettingsDeployable> selection,
                            Runnable treeUpdater, SharedDataHolder sharedData) {
  }
}
