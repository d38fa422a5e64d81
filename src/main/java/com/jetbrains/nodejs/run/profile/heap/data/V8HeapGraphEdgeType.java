package com.jetbrains.nodejs.run.profile.heap.data;

/**
 * The kinds of heap snapshot edges, in the order of V8's numbering, which the snapshot's edges use.
 */
public enum V8HeapGraphEdgeType {
  /**
   * Order matters: a snapshot's type number is read as the ordinal.
   */
  kContextVariable, kElement, kProperty, kInternal, kHidden, kShortcut, kWeak
}
