/*
 * Settings tab for excluded paths that passes every call on to an ExcludedPathsConfigurableForm.
 * The form is built with the project, the server-state provider and the shared data, and is also
 * given this tab. The tab itself holds no state beyond that form, so modification, apply, reset
 * and focus all reflect the form's state.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.WDBundle;

import javax.swing.JComponent;

public class ExcludedPathsConfigurableTab implements DeploymentConfigurableTab {
  private final ExcludedPathsConfigurableForm myForm;

  /**
   * Resolved from the message bundle once, when the class loads, and shared by all instances.
   */
  static final String TITLE = WDBundle.message("excluded.paths.title");
  /**
   * Compared with 0 for the connection tab and 1 for the mappings tab, this is the highest weight
   * of the three.
   */
  static final int WEIGHT = 2;

  public ExcludedPathsConfigurableTab(Project project,
                                      DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                      SharedDataHolder sharedData) {
    // The form receives the provider so it can read the connection tab's current server state, and
    // it receives this tab as its owner.
    myForm = new ExcludedPathsConfigurableForm(project, serverStateProvider, sharedData, this);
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
  public void applyTo(SettingsDeployable server) {
    myForm.applyTo(server);
  }

  @Override
  public void addItemPresentationChangeListener(DeploymentConfigurableTab.ItemPresentationChangeListener listener,
                                                Disposable parentDisposable) {
    myForm.addItemPresentationChangeListener(listener, parentDisposable);
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myForm.getPreferredFocusedComponent();
  }

  public void dispose() {
  }

  @Override
  public JComponent createComponent() {
    // The tab's UI is the form's content pane; the form does all the building.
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
  public void reset() {
    myForm.reset();
  }

}
