// Stands in for the host IDE's API: a run configuration, its settings saved in a JDOM element.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jdom.Element;

public interface RunConfiguration extends RunProfile, Cloneable {
  ConfigurationFactory getFactory();

  default ConfigurationType getType() {
    return getFactory().getType();
  }

  Project getProject();

  void setName(String name);

  void checkConfiguration() throws RuntimeConfigurationException;

  void readExternal(Element element);

  void writeExternal(Element element);

  RunConfiguration clone();

  /** The form that edits the configuration; none unless the configuration has one. */
  default SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // The IDE declares this abstract and not null.
    return null;
  }
}
