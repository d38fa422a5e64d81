// Stands in for the host IDE's API: the password safe's settings and their topic.
package com.intellij.credentialStore;

import com.intellij.util.messages.Topic;

public final class PasswordSafeSettings {
  public static final Topic<PasswordSafeSettingsListener> TOPIC = new Topic<>("password safe settings", PasswordSafeSettingsListener.class);

  private PasswordSafeSettings() {
  }
}
