package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramVisibilityManager;

/**
 * A module shows only its exported symbols, so there are no visibility levels to choose from.
 */
public class JSModulesUmlVisibilityManager implements DiagramVisibilityManager {
}
