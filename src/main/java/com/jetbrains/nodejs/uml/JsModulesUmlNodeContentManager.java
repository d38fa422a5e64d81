package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramNodeContentManager;

/**
 * A module's items (its exported symbols) fall into no categories.
 */
public class JsModulesUmlNodeContentManager implements DiagramNodeContentManager {
}
