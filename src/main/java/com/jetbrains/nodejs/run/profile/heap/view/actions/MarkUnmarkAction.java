package com.jetbrains.nodejs.run.profile.heap.view.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEntry;

/**
 * The data that the heap snapshot view gives its actions: the selected node, the id of the link it was reached by,
 * and whether the node is unreachable from the roots.
 */
public final class MarkUnmarkAction {
  public static final DataKey<V8HeapEntry> SELECTED_NODE = DataKey.create("V8_HEAP_SELECTED_NODE");
  /**
   * The id of a link, not of a node; the node it leads to comes in SELECTED_NODE.
   */
  public static final DataKey<Long> SELECTED_LINK = DataKey.create("V8_HEAP_SELECTED_LINK");
  public static final DataKey<Boolean> UNREACHABLE_NODE = DataKey.create("V8_HEAP_UNREACHABLE_NODE");

  /**
   * Only a holder of keys; it is never instantiated.
   */
  private MarkUnmarkAction() {
  }
}
