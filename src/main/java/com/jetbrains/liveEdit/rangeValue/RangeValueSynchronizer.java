package com.jetbrains.liveEdit.rangeValue;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a value of a range of a file in the running application before the value is chosen: each value a user goes
 * through, then the original one again if none is chosen.
 */
public interface RangeValueSynchronizer {
  /**
   * Called for each value shown. restore brings back the value from before the first call.
   */
  void setValue(@NotNull CharSequence value);

  void restore();
}
