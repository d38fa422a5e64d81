// Stands in for the host IDE's API: an id with the name shown for it.
package com.intellij.remote;

public final class PresentableId {
  private final String myId;
  private final String myName;

  private PresentableId(String id, String name) {
    myId = id;
    myName = name;
  }

  public static PresentableId createId(String id, String name) {
    return new PresentableId(id, name);
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName != null ? myName : myId;
  }
}
