// Stands in for the host IDE's API: a user name and its password.
package com.intellij.credentialStore;

public final class Credentials {
  private final String myUserName;
  private final OneTimeString myPassword;

  public Credentials(String userName, String password) {
    myUserName = userName;
    myPassword = password == null ? null : new OneTimeString(password);
  }

  public Credentials(String userName, char[] password) {
    this(userName, password == null ? null : new String(password));
  }

  public String getUserName() {
    return myUserName;
  }

  public OneTimeString getPassword() {
    return myPassword;
  }

  public String getPasswordAsString() {
    return myPassword == null ? null : myPassword.toString();
  }
}
