package com.jetbrains.nodejs.run.profile.heap.data;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a heap snapshot: its kind and the id of its name string.
 */
public class V8HeapEntry {
  @NotNull private final V8HeapNodeType myType;
  /**
   * An index into the snapshot's strings.
   */
  private final long myNameId;

  public V8HeapEntry(@NotNull V8HeapNodeType type, long nameId) {
    myType = type;
    myNameId = nameId;
  }

  @NotNull
  public V8HeapNodeType getType() {
    return myType;
  }

  public long getNameId() {
    return myNameId;
  }
}
