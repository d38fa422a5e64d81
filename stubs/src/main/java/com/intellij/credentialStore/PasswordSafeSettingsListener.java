// Stands in for the host IDE's API: hears of changes to the password safe's settings.
package com.intellij.credentialStore;

public interface PasswordSafeSettingsListener {
  void typeChanged(ProviderType oldValue, ProviderType newValue);

  void credentialStoreCleared();
}
