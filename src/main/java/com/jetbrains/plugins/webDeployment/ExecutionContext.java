/*
 * Holds what one transfer run hands to each operation: the project and its deployment settings,
 * the target server, the open connection, the progress indicator and an optional revision tracker.
 * Operations read these through getters. They report what they did by bumping named counters,
 * which stay in the context after they run.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the operations of one transfer run share: the project, its settings, the server, the connection and the counts. */
public class ExecutionContext {
  private final Project myProject;
  private final PublishConfig myConfig;
  private final Deployable myServer;
  private final RemoteConnection myConnection;
  private final ProgressIndicator myProgressIndicator;
  /**
   * When null, Copy records no base revision.
   */
  @Nullable private final DeploymentRevisionTracker myRevisionTracker;
  /**
   * Keyed by message key; LinkedHashMap keeps the keys in the order they were first counted.
   */
  private final Map<String, Integer> myCounters = new LinkedHashMap<>();

  public ExecutionContext(Project project, PublishConfig config, Deployable server, RemoteConnection connection,
                          ProgressIndicator progressIndicator, @Nullable DeploymentRevisionTracker revisionTracker) {
    myProject = project;
    myConfig = config;
    myServer = server;
    myConnection = connection;
    myProgressIndicator = progressIndicator;
    myRevisionTracker = revisionTracker;
  }

  public Project getProject() {
    return myProject;
  }

  public PublishConfig getConfig() {
    return myConfig;
  }

  public Deployable getServer() {
    return myServer;
  }

  public RemoteConnection getConnection() {
    return myConnection;
  }

  public ProgressIndicator getProgressIndicator() {
    return myProgressIndicator;
  }

  @Nullable
  public DeploymentRevisionTracker getRevisionTracker() {
    return myRevisionTracker;
  }

  /** Counts one more of what the message key (a message with the count as its parameter) tells. */
  public void incCounter(@NotNull String messageKey) {
    // merge stores 1 for a new key and adds 1 to an existing one, so two uploads give
    // transfer.details.transferred = 2.
    myCounters.merge(messageKey, 1, Integer::sum);
  }

  public Map<String, Integer> getCounters() {
    // Returns the map itself, not a copy, so it also shows counts added later.
    return myCounters;
  }
}
