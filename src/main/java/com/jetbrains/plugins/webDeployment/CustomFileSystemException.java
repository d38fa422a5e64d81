package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;

/** A transfer failure whose message is already meant for the user. */
public class CustomFileSystemException extends FileSystemException {
  private final String myMessage;

  public CustomFileSystemException(String message) {
    super(message);
    myMessage = message;
  }

  /**
   * The text given to the constructor is returned as it was given, whatever the superclass would
   * make of the message.
   */
  @Override
  public String getMessage() {
    return myMessage;
  }
}
