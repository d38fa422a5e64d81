// Stands in for the host IDE's API: a project generator whose settings the new-project wizard takes from its peer.
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

public abstract class WebProjectGenerator<T> implements DirectoryProjectGenerator<T> {
  public abstract String getDescription();

  public abstract GeneratorPeer<T> createPeer();

  /** The generator's part of the wizard: its settings and their check. */
  public interface GeneratorPeer<T> {
    JComponent getComponent();

    void buildUI(SettingsStep settingsStep);

    T getSettings();

    ValidationInfo validate();

    boolean isBackgroundJobRunning();

    void addSettingsStateListener(SettingsStateListener listener);
  }

  public interface SettingsStateListener {
    void stateChanged(boolean validSettings);
  }
}
