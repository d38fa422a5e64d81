// Stands in for the host IDE's API: the changes of one file's tree, by the node whose children changed.
package com.intellij.pom.tree.events;

import com.intellij.lang.ASTNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeChangeEvent {
  private final ASTNode myRoot;
  private final Map<ASTNode, TreeChange> myChanges = new LinkedHashMap<>();

  public TreeChangeEvent(ASTNode root) {
    myRoot = root;
  }

  /** Notes that the child of the parent changed so. */
  public void addElementaryChange(ASTNode parent, ASTNode child, int changeType) {
    myChanges.computeIfAbsent(parent, p -> new TreeChange()).addChange(child, new ChangeInfo(changeType));
  }

  public ASTNode getRootElement() {
    return myRoot;
  }

  public ASTNode[] getChangedElements() {
    return myChanges.keySet().toArray(new ASTNode[0]);
  }

  public TreeChange getChangesByElement(ASTNode element) {
    return myChanges.get(element);
  }
}
