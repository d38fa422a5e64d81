package com.jetbrains.nodejs.run.profile.heap.data;

import org.jetbrains.annotations.NotNull;

/**
 * A link of a heap snapshot: its kind, the id of its name string (an element's index for elements and hidden links)
 * and the id of the node it leads to.
 */
public class V8HeapEdge {
  @NotNull private final V8HeapGraphEdgeType myType;
  /**
   * A string id, except for element and hidden links, where it is the index itself.
   */
  private final long myNameId;
  /**
   * Already a node id, not the snapshot's to_node offset.
   */
  private final long myToNodeId;

  public V8HeapEdge(@NotNull V8HeapGraphEdgeType type, long nameId, long toNodeId) {
    myType = type;
    myNameId = nameId;
    myToNodeId = toNodeId;
  }

  @NotNull
  public V8HeapGraphEdgeType getType() {
    return myType;
  }

  public long getNameId() {
    return myNameId;
  }

  public long getToNodeId() {
    return myToNodeId;
  }
}
