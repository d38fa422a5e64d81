// Stands in for the host IDE's API: hears a completion list.
package com.intellij.codeInsight.lookup;

public interface LookupListener {
  default void currentItemChanged(LookupEvent event) {
  }

  default void lookupCanceled(LookupEvent event) {
  }
}
