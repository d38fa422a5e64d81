package com.jetbrains.liveEdit;

/**
 * When the changes of a debug session's files reach the running application: at once, on the update action, or never.
 */
public enum UpdatePolicy {
  /**
   * Declaration order fixes ordinal() and values(); reordering changes both.
   */
  AUTO, MANUAL, DISABLED
}
