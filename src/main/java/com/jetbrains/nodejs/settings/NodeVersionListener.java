package com.jetbrains.nodejs.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told when the Node.js interpreter's version starts being detected and when it is known.
 */
public interface NodeVersionListener {
  /**
   * Called when detection begins; its result arrives through versionUpdated.
   */
  void versionUpdatingStarted();

  /** The version is null when it could not be detected. */
  void versionUpdated(@Nullable String version, @NotNull String nodeInterpreterPath);
}
