// Stands in for the host IDE's API: the changed children of one node.
package com.intellij.pom.tree.events;

import com.intellij.lang.ASTNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeChange {
  private final Map<ASTNode, ChangeInfo> myChanges = new LinkedHashMap<>();

  public void addChange(ASTNode child, ChangeInfo change) {
    myChanges.put(child, change);
  }

  public ASTNode[] getAffectedChildren() {
    return myChanges.keySet().toArray(new ASTNode[0]);
  }

  public ChangeInfo getChangeByChild(ASTNode child) {
    return myChanges.get(child);
  }
}
