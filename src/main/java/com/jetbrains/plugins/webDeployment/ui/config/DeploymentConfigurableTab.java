package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/** A tab of a server's settings on the Deployment page. */
public interface DeploymentConfigurableTab extends Disposable {
  /** Hears that a server's node in the list should look different; a null boldness leaves that as it is. */
  interface ItemPresentationChangeListener {
    void presentationChanged(@Nullable Boolean isBold);
  }

  String getTitle();

  /** Tabs are ordered by weight, lightest first. */
  int getWeight();

  JComponent createComponent();

  boolean isModified();

  /**
   * Writes this tab's edits into the given server. Throws when they cannot be saved.
   */
  void applyTo(SettingsDeployable server) throws ConfigurationException;

  void reset();

  /**
   * Nothing to release by default.
   */
  default void disposeUIResources() {
  }

  @Nullable
  JComponent getPreferredFocusedComponent();

  /**
   * Listeners are dropped with parentDisposable.
   */
  void addItemPresentationChangeListener(ItemPresentationChangeListener listener, Disposable parentDisposable);
}
