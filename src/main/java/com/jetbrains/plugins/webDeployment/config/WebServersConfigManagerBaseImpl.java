/*
 * Holds the web server configurations for one storage scope, either application-wide (App) or per
 * project (Project), and saves and loads them through the platform's state component mechanism.
 * Subclasses supply the concrete state object and the auth storage. The base class keeps the live
 * state in myState, normalizes each server as it is loaded and then notifies registered listeners.
 * getState writes out clones with the project-level flag cleared, and loadState sets that flag
 * again from the scope.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.plugins.webDeployment.config.sftp.SftpAdvancedOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class WebServersConfigManagerBaseImpl<T extends WebServersConfigManagerBaseImpl.State> implements PersistentStateComponent<T> {
  /**
   * Set by a field initializer, so createState runs before the subclass constructor body and must
   * not read subclass fields.
   */
  protected T myState = createState();
  /**
   * Copied onto every server in loadState: false for App, true for Project.
   */
  private final boolean isProjectLevel;
  /**
   * Notified synchronously at the end of every loadState.
   */
  private final List<Listener> myListeners = new SmartList<>();

  protected abstract T createState();

  public WebServersConfigManagerBaseImpl(boolean isProjectLevel) {
    this.isProjectLevel = isProjectLevel;
  }

  @Override
  @Deprecated
  public T getState() {
    // Builds a fresh state of the same concrete type from clones, so the live servers keep their
    // project-level flag while the saved copies carry false.
    T result = createState();
    for (WebServerConfig server : myState.servers) {
      WebServerConfig serverClone = server.clone();
      serverClone.setIsProjectLevel(false);
      result.servers.add(serverClone);
    }
    return result;
  }

  @Override
  public void loadState(@NotNull T state) {
    // The deserialized object becomes the live state itself, and its servers are normalized in
    // place below.
    myState = state;
    for (WebServerConfig server : myState.servers) {
      // Servers stored without an id get a new one, so the id-keyed maps built elsewhere in the
      // manager always have a key.
      if (StringUtil.isEmpty(server.getId())) {
        server.setId(WebServerConfig.getNextId());
      }
      server.setIsProjectLevel(isProjectLevel);

      // An anonymous SFTP server is converted on load: the flag is cleared and a fixed username
      // and password are saved as ordinary credentials instead.
      if (server.getAccessType() == AccessType.SFTP && server.getFileTransferConfig().isAnonymous()) {
        server.getFileTransferConfig().setAnonymous(false);
        String anonymousUsername = "anonymous";
        String anonymousPassword = "user@example.com";
        WebDeploymentCredentialHelper.saveCredentials(server, anonymousUsername, anonymousPassword, false);
      }
    }

    // Names are deduplicated across the whole list only after every server has its id and flag.
    WebServerConfig.fixDuplicatingNames(myState.servers);

    // Both credential steps run after the loop, so every server they see already has an id.
    getAuthStorage().initServerAuthIfNeeded(myState.servers);
    WebDeploymentCredentialHelper.syncWithPasswordSafe(myState.servers, new OldXmlCredentialProvider());

    fireServersLoaded();
  }

  protected abstract WebServersAuthStorage getAuthStorage();

  private void fireServersLoaded() {
    for (Listener listener : myListeners) {
      listener.serversLoaded();
    }
  }

  public void addListener(Listener listener, Disposable parentDisposable) {
    // The listener is removed again when parentDisposable is disposed.
    ContainerUtil.add(listener, myListeners, parentDisposable);
  }

  public static class State {
    @XCollection
    public List<WebServerConfig> servers = new ArrayList<>();
  }

  interface Listener {
    void serversLoaded();
  }

  @com.intellij.openapi.components.State(name = "WebServers", storages = {@Storage("webServers.xml")})
  public static class App extends WebServersConfigManagerBaseImpl<AppState> {
    // Deployables marked for reauthentication. The set is wrapped as synchronized, so each single
    // add, contains or remove is atomic. It is cleared whenever the server list is replaced.
    private final Collection<Deployable> myServerIdsToReauth = Collections.synchronizedSet(new SmartHashSet<>());

    public static WebServersConfigManagerBaseImpl.App getInstance() {
      return ServiceManager.getService(WebServersConfigManagerBaseImpl.App.class);
    }

    public App() {
      super(false);
    }

    @Override
    protected AppState createState() {
      return new AppState();
    }

    @Override
    public AppState getState() {
      // Adds a clone of the global SFTP options to the server snapshot built by the base class.
      AppState result = super.getState();
      result.mySftpAdvancedOptions = myState.mySftpAdvancedOptions.clone();
      return result;
    }

    @Override
    protected WebServersAuthStorage getAuthStorage() {
      return WebServersAuthStorage.AppInstance.getInstance();
    }

    @NotNull
    public SftpAdvancedOptions getSftpAdvancedOptions() {
      // Returns a clone, so changing the result has no effect until it is passed back to the
      // setter.
      return myState.mySftpAdvancedOptions.clone();
    }

    public void setSftpAdvancedOptions(@NotNull SftpAdvancedOptions options) {
      myState.mySftpAdvancedOptions = options.clone();
    }

    public void setDeployableToReauth(Deployable deployable) {
      myServerIdsToReauth.add(deployable);
    }

    public boolean shouldReauth(Deployable deployable) {
      return myServerIdsToReauth.contains(deployable);
    }

    public void noMoreReauth(Deployable deployable) {
      myServerIdsToReauth.remove(deployable);
    }

    void resetReauthCache() {
      myServerIdsToReauth.clear();
    }
  }

  public static class AppState extends State {
    @Tag("sftpAdvancedGlobalOptions")
    public SftpAdvancedOptions mySftpAdvancedOptions = new SftpAdvancedOptions();
  }

  /**
   * Uses the same component name and file as App, but is obtained per project through
   * getInstance(project).
   */
  @com.intellij.openapi.components.State(name = "WebServers", storages = {@Storage("webServers.xml")})
  public static class Project extends WebServersConfigManagerBaseImpl<State> {
    @NotNull private final com.intellij.openapi.project.Project myProject;

    public static WebServersConfigManagerBaseImpl.Project getInstance(@NotNull com.intellij.openapi.project.Project project) {
      return ServiceManager.getService(project, WebServersConfigManagerBaseImpl.Project.class);
    }

    public Project(@NotNull com.intellij.openapi.project.Project project) {
      super(true);
      myProject = project;
    }

    @Override
    protected State createState() {
      return new State();
    }

    @Override
    protected WebServersAuthStorage getAuthStorage() {
      return WebServersAuthStorage.ProjectInstance.getInstance(myProject);
    }
  }

}
