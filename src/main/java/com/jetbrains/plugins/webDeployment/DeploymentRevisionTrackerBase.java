/*
 * Keeps base revisions in memory, keyed by server and local file, and turns them into an XML state
 * element and back so the platform can persist them. Each revision is written as attributes: its
 * server id, path, timestamp and Base64-encoded content. Loading a state replaces everything held
 * before.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps base revisions per server and local file; its state holds them, each with its server id, path, timestamp and content. */
public abstract class DeploymentRevisionTrackerBase implements DeploymentRevisionTracker, PersistentStateComponent<Element> {
  /** Files larger than this have no base revision. */
  public static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

  /**
   * ConcurrentHashMap allows reads and writes from several threads without outside locking.
   */
  private final Map<String, Revision> myRevisions = new ConcurrentHashMap<>();

  private static String key(String localPath, Deployable server) {
    // The key is the server id, a newline, then the path with '/' separators. So C:\p\a.php and
    // C:/p/a.php on server s1 share one key: s1, a newline, then C:/p/a.php.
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
    // The factory runs before the put, so if it throws, the earlier revision for that file stays.
    myRevisions.put(key(localPath, server), revisionFactory.compute());
  }

  @Override
  public Element getState() {
    Element state = new Element("state");
    myRevisions.forEach((key, revision) -> {
      // A limit of 2 cuts only at the first newline, giving back the server id and the path from
      // the key.
      String[] serverAndPath = key.split("\n", 2);
      state.addContent(new Element("revision").setAttribute("server", serverAndPath[0]).setAttribute("path", serverAndPath[1])
                         .setAttribute("timestamp", String.valueOf(revision.timestamp))
                         .setAttribute("content", Base64.getEncoder().encodeToString(revision.content)));
    });
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Clearing first makes the loaded state replace the revisions held in memory rather than merge
    // with them.
    myRevisions.clear();
    for (Object child : state.getChildren("revision")) {
      Element revision = (Element)child;
      // Rebuilds the key in the same form as key(); the saved path already has '/' separators.
      myRevisions.put(revision.getAttributeValue("server") + "\n" + revision.getAttributeValue("path"),
                      new Revision(Long.parseLong(revision.getAttributeValue("timestamp")), Base64.getDecoder().decode(revision.getAttributeValue("content"))));
    }
  }
}
