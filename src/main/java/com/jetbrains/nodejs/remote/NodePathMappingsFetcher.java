package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PathMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Finds the path mappings of remote interpreters in the project on a pooled thread, so a check waits for them only so long.
 */
public final class NodePathMappingsFetcher {
  private final Project myProject;
  /**
   * Keyed by SDK id. Each lookup that finishes in time replaces the stored result.
   */
  private final Map<String, PathMapper> myLastResults = new ConcurrentHashMap<>();

  public NodePathMappingsFetcher(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull NodePathMappingsFetcher getInstance(@NotNull Project project) {
    return project.getService(NodePathMappingsFetcher.class);
  }

  /** The interpreter's mappings; when they take longer than the timeout, the last ones found (null when none were). */
  public @Nullable PathMapper calcPathMappingsOrGetLastResult(@NotNull NodeJSRemoteSdkAdditionalData data, long timeout, @NotNull TimeUnit unit)
    throws ExecutionException {
    // Every call starts a new lookup. One that times out keeps running and is not cancelled, but
    // its result is not stored.
    Future<PathMapper> future = ApplicationManager.getApplication().executeOnPooledThread(() -> NodeRemoteInterpreterUtil.findPathMapper(myProject, data));
    try {
      PathMapper mappings = future.get(timeout, unit);
      myLastResults.put(data.getSdkId(), mappings);
      return mappings;
    }
    catch (TimeoutException e) {
      // On timeout, the last stored result for the id is returned, or null when none finished in
      // time before.
      return myLastResults.get(data.getSdkId());
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      // Interruption and lookup failures both surface as the platform's ExecutionException.
      throw new ExecutionException(e.getMessage(), e);
    }
  }
}
