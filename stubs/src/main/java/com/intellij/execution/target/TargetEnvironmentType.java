// Stands in for the host IDE's API: a kind of run target, by id.
package com.intellij.execution.target;

public class TargetEnvironmentType<C> {
  private final String myId;

  public TargetEnvironmentType(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}
