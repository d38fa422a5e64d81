/*
 * Holds the state that one tab provider's tabs share while the page is open: per-server lists
 * keyed by server id, and the chosen default server as an id and name pair. The maps are handed
 * out as they are, so callers fill and edit them in place. Setting the default server notifies
 * each registered listener, and each listener is dropped when its disposable is disposed.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What one tab provider's tabs edit together across the servers of the Deployment page until it is applied. */
public class SharedDataHolder {
  private final Map<String, List<DeploymentPathMapping>> myMappings = new HashMap<>();
  private final Map<String, List<ExcludedPath>> myExcludedPaths = new HashMap<>();
  /**
   * Both parts are null until a default server is set.
   */
  private Pair<String, String> myDefaultServer = Pair.create(null, null);
  /**
   * A copy-on-write list lets a listener be removed, for example through its disposable, while
   * listeners are being notified.
   */
  private final List<ChangeListener> myDefaultServerListeners = new CopyOnWriteArrayList<>();

  /** Path mappings by server id. */
  public Map<String, List<DeploymentPathMapping>> getMappings() {
    return myMappings;
  }

  /** Excluded paths by server id. */
  public Map<String, List<ExcludedPath>> getExcludedPaths() {
    return myExcludedPaths;
  }

  public Pair<String, String> getDefaultServerIdAndName() {
    return myDefaultServer;
  }

  public void setDefaultServer(String id, String name) {
    // Listeners are told on every call, even when the same server is set again.
    myDefaultServer = Pair.create(id, name);
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : myDefaultServerListeners) {
      listener.stateChanged(event);
    }
  }

  public void addDefaultServerListener(ChangeListener listener, Disposable parentDisposable) {
    myDefaultServerListeners.add(listener);
    // Removal is tied to the disposable, so callers need not remove the listener themselves.
    Disposer.register(parentDisposable, () -> myDefaultServerListeners.remove(listener));
  }
}
