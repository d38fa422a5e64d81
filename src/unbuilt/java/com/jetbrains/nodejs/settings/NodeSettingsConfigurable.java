/*
 * Exposes the Node.js page to the settings UI and connects its view to stored values through
 * NodeSettingsUtil. createComponent must run first, because it creates the view; until then
 * isModified reports false and apply and reset do nothing. reset loads the stored settings into
 * the view, apply stores the view's path, and isModified compares the two with equals. The
 * three-argument constructor serves showDialog's one-click dialog tied to a file, while the
 * one-argument form passes no file and turns one-click mode off.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.NodeJSBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsConfigurable implements SearchableConfigurable {
  /**
   * The same id is also returned as the help topic.
   */
  public static final String ID = "settings.nodejs";

  private final Project myProject;
  private final VirtualFile myRequestor;
  private final boolean myOneClickConfiguration;

  /**
   * Null until createComponent runs; each call replaces it with a fresh view.
   */
  private NodeSettingsView myView;

  public NodeSettingsConfigurable(@NotNull Project project) {
    this(project, null, false);
  }

  public NodeSettingsConfigurable(@NotNull Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myProject = project;
    myRequestor = requestor;
    myOneClickConfiguration = oneClickConfiguration;
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Nullable
  @Override
  public Runnable enableSearch(String s) {
    // Returning null means the page offers no search action for an option string.
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return NodeJSBundle.message("settings.nodejs.name");
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return getId();
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    NodeSettingsView view = new NodeSettingsView(myProject, myRequestor, myOneClickConfiguration);
    myView = view;
    return view.getComponent();
  }

  @Override
  public boolean isModified() {
    NodeSettingsView view = myView;
    // With no view yet, nothing can differ from the stored settings.
    if (view == null) return false;
    NodeSettings viewSettings = view.getSettings();
    NodeSettings prevSettings = NodeSettingsUtil.getSettings();
    return !viewSettings.equals(prevSettings);
  }

  @Override
  public void apply() throws ConfigurationException {
    NodeSettingsView view = myView;
    if (view != null) {
      NodeSettings viewSettings = view.getSettings();
      // Storing clears NodeSettingsUtil's cache, so the next getSettings reflects this path.
      NodeSettingsUtil.storeSettings(viewSettings);
    }
  }

  @Override
  public void reset() {
    NodeSettingsView view = myView;
    if (view != null) {
      view.setSettings(NodeSettingsUtil.getSettings());
    }
  }

  @Override
  public void disposeUIResources() {
  }
}
