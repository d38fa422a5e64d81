// Stands in for the host IDE's API: the Firefox settings page; here only its chooser of profiles.ini.
package com.intellij.ide.browsers.firefox;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;

public final class FirefoxSettingsConfigurable {
  private FirefoxSettingsConfigurable() {
  }

  public static FileChooserDescriptor createProfilesIniChooserDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }
}
