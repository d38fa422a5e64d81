// Stands in for the host IDE's API: a change of a completion list.
package com.intellij.codeInsight.lookup;

public class LookupEvent {
  private final Lookup myLookup;

  public LookupEvent(Lookup lookup) {
    myLookup = lookup;
  }

  public Lookup getLookup() {
    return myLookup;
  }
}
