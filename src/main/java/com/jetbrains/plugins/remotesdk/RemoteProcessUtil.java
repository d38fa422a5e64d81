package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.AbstractPathMapper;

import java.util.List;

/** Command lines for remote machines. */
public final class RemoteProcessUtil {
  private RemoteProcessUtil() {
  }

  /** The command with each part that names a mapped local path turned into the remote path. */
  public static String[] buildRemoteCommand(AbstractPathMapper pathMapper, List<String> command) {
    // Null parts and parts the mapper cannot replace pass through unchanged; replaced parts get
    // slash separators.
    return command.stream().map(part -> part != null && pathMapper.canReplaceLocal(part) ? toRemoteFileSystemStyle(pathMapper.convertToRemote(part)) : part)
      .toArray(String[]::new);
  }

  /** Remote machines separate names with slashes. */
  public static String toRemoteFileSystemStyle(String path) {
    // Backslashes become slashes, so a\b becomes a/b.
    return FileUtil.toSystemIndependentName(path);
  }
}
