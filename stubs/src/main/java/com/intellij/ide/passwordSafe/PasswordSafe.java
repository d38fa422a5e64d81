// Stands in for the host IDE's API: the password safe; here it keeps secrets in memory only, for the life of the process.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PasswordSafe {
  private static final PasswordSafe INSTANCE = new PasswordSafe();
  private final Map<CredentialAttributes, Credentials> mySecrets = new ConcurrentHashMap<>();

  public static PasswordSafe getInstance() {
    return INSTANCE;
  }

  public boolean isMemoryOnly() {
    return true;
  }

  public Credentials get(CredentialAttributes attributes) {
    return mySecrets.get(attributes);
  }

  /**
   * memoryOnly is ignored, nothing is persisted, unlike the platform's safe.
   */
  public void set(CredentialAttributes attributes, Credentials credentials, boolean memoryOnly) {
    if (credentials == null) {
      mySecrets.remove(attributes);
    }
    else {
      mySecrets.put(attributes, credentials);
    }
  }
}
