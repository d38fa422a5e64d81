package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.ThrowableComputable;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/** Remembers what a file on a server was when it was last transferred (its base revision), to tell later changes there. */
public interface DeploymentRevisionTracker {
  /**
   * The server's modification time after the upload and the bytes uploaded. The array is kept as
   * it is given.
   */
  final class Revision {
    public final long timestamp;
    public final byte[] content;

    public Revision(long timestamp, byte[] content) {
      this.timestamp = timestamp;
      this.content = content;
    }
  }

  @Nullable
  Revision getBaseRevision(@NotNull String localPath, @NotNull Deployable server);

  /**
   * The factory may throw, and its IOException reaches the caller.
   */
  void putBaseRevision(@NotNull String localPath, @NotNull Deployable server,
                       @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException;
}
