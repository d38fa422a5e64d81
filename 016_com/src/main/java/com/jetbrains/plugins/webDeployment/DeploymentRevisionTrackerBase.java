package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps base revisions in memory, per server and local file. */
public abstract class DeploymentRevisionTrackerBase implements DeploymentRevisionTracker {
  /** Files larger than this have no base revision. */
  public static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

  private final Map<String, Revision> myRevisions = new ConcurrentHashMap<>();

  private static String key(String localPath, Deployable server) {
    return server.getId() + "\n" + FileUtil.toSystemIndependentName(localPath);
  }

  @Nullable
  @Override
  public Revision getBaseRevision(@NotNull String localPath, @NotNull Deployable server) {
    return myRevisions.get(key(localPath, server));
  }

  @Override
  public void putBaseRevision(@NotNull String localPath, @NotNull Deployable server,
                              @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException {
    myRevisions.put(key(localPath, server), revisionFactory.compute());
  }
}
