// Stands in for the host IDE's API: the aspect of the files' trees.
package com.intellij.pom.tree;

import com.intellij.pom.PomModelAspect;

public final class TreeAspect implements PomModelAspect {
  public static final TreeAspect INSTANCE = new TreeAspect();
}
