// Stands in for the host IDE's API: what a plug-in adds to Node.js run configurations: checks, saved options, an editor and what each
// launch adds (registered under JavaScript.nodeRunConfigurationExtension).
package com.intellij.javascript.nodejs.execution.runConfiguration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.SettingsEditor;
import org.jdom.Element;

public abstract class AbstractNodeRunConfigurationExtension {
  public static final ExtensionPointName<AbstractNodeRunConfigurationExtension> EP_NAME =
    ExtensionPointName.create("JavaScript.nodeRunConfigurationExtension");

  public abstract boolean isApplicableFor(AbstractNodeTargetRunProfile configuration);

  /** The editor goes into the configuration's main editor rather than a tab of its own. */
  public boolean shouldExtendMainEditor() {
    return false;
  }

  public abstract <P extends AbstractNodeTargetRunProfile> SettingsEditor<P> createEditor(P configuration);

  public String getEditorTitle() {
    return null;
  }

  public void checkConfiguration(AbstractNodeTargetRunProfile configuration) throws RuntimeConfigurationException {
  }

  public void readExternal(AbstractNodeTargetRunProfile configuration, Element element) {
  }

  public void writeExternal(AbstractNodeTargetRunProfile configuration, Element element) {
  }

  /** What the extension adds to one launch of the configuration; null when nothing. */
  public NodeRunConfigurationLaunchSession createLaunchSession(AbstractNodeTargetRunProfile configuration, ExecutionEnvironment environment)
    throws ExecutionException {
    return null;
  }
}
