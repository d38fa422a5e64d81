/*
 * Turns the Node.js settings view into an IDE settings page. The view is created on first use and
 * then shared by every callback. reset copies the stored settings into the view, isModified
 * compares the view's settings with the stored ones using equals, and apply stores them through
 * NodeSettingsUtil. When the submodule-indexing flag changes, apply schedules a rebuild of the JS
 * entry index, except in the default project.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.lang.javascript.index.JSEntryIndex;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.nodejs.NodeJSBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsConfigurable implements SearchableConfigurable {

  public static final String ID = "settings.nodejs";

  private final Project myProject;
  private final VirtualFile myRequestor;

  /**
   * Passed through to the view; NodeSettingsUtil.showDialog sets it to true.
   */
  private final boolean myOneClickConfiguration;

  /** Created lazily by {@link #getSettingsView}. */
  private NodeSettingsView mySettingsView;

  public NodeSettingsConfigurable(@NotNull Project project) {
    // Used when the page is opened without a requestor file, with one-click configuration off.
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

  @Override
  public Runnable enableSearch(String option) {
    // Null means there is no extra action for highlighting a searched option.
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return NodeJSBundle.message("settings.nodejs.name");
  }

  @Override
  public String getHelpTopic() {
    return getId();
  }

  @NotNull
  private NodeSettingsView getSettingsView() {
    if (mySettingsView == null)
      mySettingsView = new NodeSettingsView(myProject, myRequestor, myOneClickConfiguration);
    return mySettingsView;
  }

  @Override
  public JComponent createComponent() {
    return getSettingsView().getComponent();
  }

  @Override
  public boolean isModified() {
    final NodeSettings modifiedSettings = getSettingsView().getSettings();
    final NodeSettings originalSettings = NodeSettingsUtil.getSettings();
    return !originalSettings.equals(modifiedSettings);
  }

  @Override
  public void apply() throws ConfigurationException {
    final NodeSettings settings = getSettingsView().getSettings();
    // The old settings are read before storing, because storeSettings clears the cache and later
    // reads return the new values.
    final NodeSettings oldSettings = NodeSettingsUtil.getSettings();
    NodeSettingsUtil.storeSettings(settings);
    // reindex
    if (oldSettings.indexSubModules() != settings.indexSubModules()) {
      if (!myProject.isDefault()) {
        FileBasedIndex.getInstance().scheduleRebuild(JSEntryIndex.INDEX_ID, new Throwable());
      }
    }
  }

  @Override
  public void reset() {
    final NodeSettings settings = NodeSettingsUtil.getSettings();
    final NodeSettingsView settingsView = getSettingsView();
    settingsView.setSettings(settings);
  }

  @Override
  public void disposeUIResources() {
  }
}
