package com.jetbrains.nodejs.run.profile.heap.data;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a heap snapshot: its id (its place among the snapshot's nodes), its kind and the id of its name string.
 */
public class V8HeapEntry {
  private final long myId;
  @NotNull private final V8HeapNodeType myType;
  private final long myNameId;

  public V8HeapEntry(long id, @NotNull V8HeapNodeType type, long nameId) {
    myId = id;
    myType = type;
    myNameId = nameId;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public V8HeapNodeType getType() {
    return myType;
  }

  public long getNameId() {
    return myNameId;
  }
}
