/*
 * Loads npm info of packages for consumers. When the consumer allows it, fetchPackageInfo answers
 * at once from a map of earlier results. Otherwise it runs npm on a pooled thread and calls the
 * consumer from that thread. Every non-null result is stored in the map, so later consumers with
 * useLoaded true reuse it.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.application.ApplicationManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs `npm info` of a package on a pooled thread and hands the result to a consumer; infos already loaded are kept
 * for consumers that accept them.
 */
public class NodePackageInfoManager {
  private final NodeSettings myNodeSettings;
  /**
   * The map is concurrent because pooled threads write it while callers of fetchPackageInfo read
   * it.
   */
  private final Map<String, NodePackageInfo> myLoaded = new ConcurrentHashMap<>();

  public NodePackageInfoManager(@NotNull NodeSettings nodeSettings) {
    myNodeSettings = nodeSettings;
  }

  public void fetchPackageInfo(@NotNull final PackageInfoConsumer consumer) {
    final String name = consumer.myPackageName;
    NodePackageInfo loaded = consumer.myUseLoaded ? myLoaded.get(name) : null;
    if (loaded != null) {
      // A cached answer arrives on the caller's thread, but a loaded one arrives on a pooled
      // thread, so the consumer's methods can run on either.
      consumer.onPackageInfo(loaded);
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      String npmPath = myNodeSettings.getGuessedNpmExePath();
      if (npmPath == null) {
        // Without an npm path nothing is run, and the consumer receives the failure through
        // onException.
        consumer.onException(new NodePackageInfoException(name, new IOException(
          "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath())));
        return;
      }
      NodePackageInfo info;
      try {
        info = NodePackageUtil.loadPackageInfo(myNodeSettings.getInterpreterPath(), npmPath, name, true);
      }
      catch (IOException e) {
        consumer.onException(new NodePackageInfoException(name, e));
        return;
      }
      // A null info still reaches the consumer but is not stored, so the next request runs npm
      // again.
      if (info != null) {
        myLoaded.put(name, info);
      }
      consumer.onPackageInfo(info);
    });
  }

  public abstract static class PackageInfoConsumer {
    private final String myPackageName;
    private final boolean myUseLoaded;

    public PackageInfoConsumer(@NotNull String packageName) {
      this(packageName, true);
    }

    /** With useLoaded false the info is always loaded anew, e.g. for the latest version. */
    public PackageInfoConsumer(@NotNull String packageName, boolean useLoaded) {
      myPackageName = packageName;
      myUseLoaded = useLoaded;
    }

    public abstract void onPackageInfo(@Nullable NodePackageInfo info);

    public abstract void onException(@NotNull Exception e);
  }
}
