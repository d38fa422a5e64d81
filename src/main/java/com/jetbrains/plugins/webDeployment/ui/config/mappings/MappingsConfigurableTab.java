/*
 * Settings tab for path mappings that passes every call on to a MappingsConfigurableForm. The form
 * is built with the project, the server-state provider and the shared data, and is also given this
 * tab. The tab keeps no state of its own, so isModified, applyTo, reset and focus all answer from
 * the form. Alongside its weight, it exposes a fixed pane index so other code can select this tab
 * directly.
 */
package com.jetbrains.plugins.webDeployment.ui.config.mappings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTab;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.SettingsDeployable;
import com.jetbrains.plugins.webDeployment.ui.config.SharedDataHolder;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class MappingsConfigurableTab implements DeploymentConfigurableTab {
  private final MappingsConfigurableForm myForm;

  /**
   * Resolved once, when the class loads, from the message bundle.
   */
  static final String TITLE = WDBundle.message("deployment.configurable.tab.mappings");
  /**
   * Sits between the connection tab's weight of 0 and the excluded-paths tab's weight of 2.
   */
  static final int WEIGHT = 1;
  /**
   * A pane position, separate from WEIGHT even though both are 1. It counts on this tab coming
   * right after the connection tab, which always takes index 0.
   */
  public static final int INDEX = 1;   // starts with 0

  public MappingsConfigurableTab(Project project,
                                 DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                 SharedDataHolder sharedData) {
    // The form receives this tab and the provider, so it can see the connection tab's unsaved
    // server state.
    myForm = new MappingsConfigurableForm(project, serverStateProvider, sharedData, this);
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  public int getWeight() {
    return WEIGHT;
  }

  @Override
  public JComponent createComponent() {
    return myForm.getContentPane();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  public void apply() throws ConfigurationException {
    myForm.apply();
  }

  @Override
  public void applyTo(SettingsDeployable server) {
    myForm.applyTo(server);
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  public void dispose() {
  }

  @Override
  public void addItemPresentationChangeListener(DeploymentConfigurableTab.ItemPresentationChangeListener listener, Disposable parentDisposable) {
    myForm.addItemPresentationChangeListener(listener, parentDisposable);
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myForm.getPreferredFocusedComponent();
  }
}
