// Stands in for the host IDE's API: a form that edits settings of type Settings.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
  private JComponent myComponent;

  protected abstract void resetEditorFrom(Settings settings);

  protected abstract void applyEditorTo(Settings settings) throws ConfigurationException;

  protected abstract JComponent createEditor();

  /** Tells the host the edited settings changed, so it checks them again; nothing here listens. */
  protected void fireEditorStateChanged() {
  }

  protected void disposeEditor() {
  }

  /** The form, made once. */
  public final JComponent getComponent() {
    if (myComponent == null) {
      myComponent = createEditor();
    }
    return myComponent;
  }

  /** Shows the settings in the form. */
  public final void resetFrom(Settings settings) {
    resetEditorFrom(settings);
  }

  /** Writes what the form holds into the settings. */
  public final void applyTo(Settings settings) throws ConfigurationException {
    applyEditorTo(settings);
  }
}
