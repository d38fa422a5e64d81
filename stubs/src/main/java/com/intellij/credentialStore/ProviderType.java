// Stands in for the host IDE's API: where the password safe keeps secrets.
package com.intellij.credentialStore;

public enum ProviderType {
  MEMORY_ONLY, KEYCHAIN, KEEPASS
}
