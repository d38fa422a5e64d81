// Stands in for the host IDE's API: a form that edits settings of type Settings.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
  protected abstract void resetEditorFrom(Settings settings);

  protected abstract void applyEditorTo(Settings settings) throws ConfigurationException;

  protected abstract JComponent createEditor();

  /** Tells the host the edited settings changed, so it checks them again; nothing here listens. */
  protected void fireEditorStateChanged() {
  }

  protected void disposeEditor() {
  }
}
