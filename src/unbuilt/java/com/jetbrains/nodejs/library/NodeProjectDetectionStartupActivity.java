/*
 * When a project opens, registers "nodejs" as a search keyword for the Node.js settings page, then
 * has the project's NodeModulesDependencyManager create its libraries if needed.
 */
package com.jetbrains.nodejs.library;

import com.intellij.ide.ui.search.SearchableOptionsRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.nodejs.NodeJSBundle;

import org.jetbrains.annotations.NotNull;

public class NodeProjectDetectionStartupActivity implements StartupActivity {
  @Override
  public void runActivity(@NotNull Project project) {
    // make the Node.js settings page findable by extra search words
    SearchableOptionsRegistrar registrar = SearchableOptionsRegistrar.getInstance();
    // Each keyword becomes its own searchable option pointing at the "settings.nodejs" page, shown
    // with the page's localized name.
    String[] keywords = new String[]{"nodejs"};
    for (String keyword : keywords) {
      registrar.addOption(keyword, null, keyword, "settings.nodejs", NodeJSBundle.message("settings.nodejs.name"));
    }

    NodeModulesDependencyManager dependencyManager = NodeModulesDependencyManager.getInstance(project);
    dependencyManager.createLibrariesIfNeeded();
  }
}
