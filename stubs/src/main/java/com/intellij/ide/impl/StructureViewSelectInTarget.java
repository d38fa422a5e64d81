// Stands in for the host IDE's API: the structure view as a target of Select In.
package com.intellij.ide.impl;

import com.intellij.ide.structureView.StructureViewWrapper;
import com.intellij.openapi.util.Key;

public final class StructureViewSelectInTarget {
  /** The structure view a file shows instead of its own. */
  public static final Key<StructureViewWrapper> CUSTOM_STRUCTURE_VIEW_KEY = Key.create("CUSTOM_STRUCTURE_VIEW_KEY");

  private StructureViewSelectInTarget() {
  }
}
