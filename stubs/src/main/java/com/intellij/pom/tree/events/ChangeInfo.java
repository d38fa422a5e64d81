// Stands in for the host IDE's API: how a child changed: added, removed, replaced or its content changed.
package com.intellij.pom.tree.events;

public class ChangeInfo {
  public static final short ADD = 0;
  public static final short REMOVED = 1;
  public static final short REPLACE = 2;
  public static final short CONTENTS_CHANGED = 3;

  private final int myChangeType;

  public ChangeInfo(int changeType) {
    myChangeType = changeType;
  }

  public int getChangeType() {
    return myChangeType;
  }
}
