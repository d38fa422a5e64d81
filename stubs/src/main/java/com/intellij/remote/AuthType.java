// Stands in for the host IDE's API: how an SSH login is proved.
package com.intellij.remote;

public enum AuthType {
  PASSWORD("Password"), KEY_PAIR("Key pair (OpenSSH or PuTTY)"), OPEN_SSH("OpenSSH config and authentication agent");

  private final String myDisplayName;

  AuthType(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }
}
