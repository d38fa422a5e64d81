// Stands in for the host IDE's API: a settings page (point com.intellij.projectConfigurable).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default void disposeUIResources() {
  }
}
