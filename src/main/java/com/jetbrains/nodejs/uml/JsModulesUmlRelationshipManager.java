/*
 * Reports a dependency between two modules only when the first one's found dependencies include
 * the second.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.DiagramRelationshipManager;
import com.intellij.lang.javascript.psi.JSFile;

import java.util.Arrays;

/**
 * One module depends on another when it requires it.
 */
public class JsModulesUmlRelationshipManager implements DiagramRelationshipManager<JSFile> {
  @Override
  public DiagramRelationshipInfo getDependencyInfo(JSFile from, JSFile to) {
    // Null means no relationship.
    return Arrays.asList(JsModuleUmlUtil.findDependencies(from)).contains(to) ? DiagramRelationshipInfo.DEPENDENCY : null;
  }
}
