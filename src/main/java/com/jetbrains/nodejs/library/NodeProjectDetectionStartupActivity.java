/*
 * Runs once for each opened project, first registering settings-search terms and then starting
 * Node.js dependency detection.
 */
package com.jetbrains.nodejs.library;

import com.intellij.ide.ui.search.SearchableOptionsRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.nodejs.NodeJSBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Registers Node.js aliases for the Settings search.
 * Runs NodeDependenciesManager when project is loaded.
 */
public class NodeProjectDetectionStartupActivity implements StartupActivity {
  @Override
  public void runActivity(@NotNull Project project) {
    final SearchableOptionsRegistrar instance = SearchableOptionsRegistrar.getInstance();
    final String[] strings = new String[]{"nodejs", "node.js", "npm"};
    for (String aString : strings) {
      // Each term serves as both the search word and its hit text, pointing at the
      // "settings.nodejs" page with its localized name.
      instance.addOption(aString, null, aString, "settings.nodejs", NodeJSBundle.message("settings.nodejs.name"));
    }

    // Called directly, because the manager takes its own read action and defers the balloon to the
    // UI thread.
    NodeDependenciesManager.getInstance(project).showNotificationIfNeeded();
  }
}
