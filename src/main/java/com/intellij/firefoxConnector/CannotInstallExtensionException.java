package com.intellij.firefoxConnector;

/**
 * The IDE's Firefox extension cannot be installed into the profile; the message tells why.
 */
public class CannotInstallExtensionException extends Exception {
  /**
   * The message is kept as given and no cause is attached.
   */
  public CannotInstallExtensionException(String message) {
    super(message);
  }
}
