/*
 * Resolves a path of names, such as a group name and then a test name, by walking down the bucket
 * tree built from a nodeunit file. It returns the PSI element to navigate to, or null as soon as
 * one name has no matching child.
 */
package com.jetbrains.nodejs.nodeunit.structure;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeunitFileStructure {
  private NodeunitFileStructureBuilder.Bucket myRootBucket;

  public NodeunitFileStructure(@NotNull NodeunitFileStructureBuilder.Bucket rootBucket) {
    myRootBucket = rootBucket;
  }

  @Nullable
  public PsiElement findPsiElement(List<String> path) {
    // An empty path is rejected up front, so the root bucket, which has no target element, is
    // never returned.
    if (path.isEmpty()) {
      return null;
    }
    NodeunitFileStructureBuilder.Bucket bucket = myRootBucket;
    for (String name : path) {
      NodeunitFileStructureBuilder.Bucket child = bucket.getChild(name);
      if (child == null) {
        return null;
      }
      bucket = child;
    }
    return bucket.myNavigateTo;
  }
}
