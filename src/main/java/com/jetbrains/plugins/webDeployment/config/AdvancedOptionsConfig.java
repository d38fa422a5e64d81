package com.jetbrains.plugins.webDeployment.config;

import java.util.Objects;

/** Connection options of a protocol-based server that most users leave as they are. */
public class AdvancedOptionsConfig implements Cloneable {
  public enum AccurateTimestamps {
    NEVER, ALWAYS
  }

  /** FTP: the client opens the data connections. */
  public boolean passiveMode = true;
  public AccurateTimestamps accurateTimestamps = AccurateTimestamps.NEVER;

  @Override
  public AdvancedOptionsConfig clone() {
    try {
      // A shallow copy is enough, since every field is a primitive or an enum constant.
      return (AdvancedOptionsConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Compares every field; keep this and hashCode in step when a field is added.
    return o instanceof AdvancedOptionsConfig other && passiveMode == other.passiveMode && accurateTimestamps == other.accurateTimestamps;
  }

  @Override
  public int hashCode() {
    return Objects.hash(passiveMode, accurateTimestamps);
  }
}
