/*
 * Mirrors a code completion popup into the running application through a RangeValueSynchronizer.
 * Each move to another item sends that item's lookup string as the value, and cancelling the popup
 * restores the value.
 */
package com.jetbrains.liveEdit;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.jetbrains.liveEdit.rangeValue.RangeValueSynchronizer;

import org.jetbrains.annotations.NotNull;

/**
 * Shows each completion item a user goes through in the running application; a cancelled completion puts the
 * original value back.
 */
final class LiveLookupListener implements LookupListener {
  private final Lookup lookup;
  private final RangeValueSynchronizer synchronizer;

  LiveLookupListener(@NotNull Lookup lookup, @NotNull RangeValueSynchronizer synchronizer) {
    this.lookup = lookup;
    this.synchronizer = synchronizer;
  }

  @Override
  public void currentItemChanged(@NotNull LookupEvent event) {
    LookupElement item = lookup.getCurrentItem();
    // The lookup may have no current item, for example when its list is empty; then nothing is
    // sent.
    if (item != null) {
      synchronizer.setValue(item.getLookupString());
    }
  }

  @Override
  public void lookupCanceled(@NotNull LookupEvent event) {
    // Only a cancel restores; this listener does nothing when an item is chosen, so the last value
    // sent stays.
    synchronizer.restore();
  }
}
