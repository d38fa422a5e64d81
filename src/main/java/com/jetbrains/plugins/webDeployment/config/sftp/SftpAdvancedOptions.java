package com.jetbrains.plugins.webDeployment.config.sftp;

/** Options that every SFTP connection of the IDE shares. */
public class SftpAdvancedOptions implements Cloneable {
  /** How long opening an SFTP session may take. */
  public int connectTimeoutSeconds = 30;

  @Override
  public SftpAdvancedOptions clone() {
    try {
      // A shallow copy is enough because the only field is an int.
      return (SftpAdvancedOptions)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
