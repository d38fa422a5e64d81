package com.jetbrains.plugins.webDeployment.config;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

/**
 * How files reach a deployment server: over a protocol (FTP, FTPS, SFTP), by copying into a local or mounted folder, or not at
 * all when the server serves the project files in place.
 */
public enum AccessType {
  /**
   * 0 stands for no port on the non-protocol types; validateFast checks the port only when the
   * type is protocol-based.
   */
  FTP("FTP", "Files are uploaded over FTP", 21, true),
  FTPS("FTPS", "Files are uploaded over FTP secured with TLS", 990, true),
  SFTP("SFTP", "Files are uploaded over SSH", 22, true),
  MOUNT("Local or mounted folder", "Files are copied into a folder of this machine", 0, false),
  LOCAL("In place", "The server serves the project files where they are; nothing is uploaded", 0, false);

  private final String myTitle;
  private final String myDescription;
  private final int myDefaultPort;
  private final boolean myProtocolBased;

  AccessType(String title, String description, int defaultPort, boolean protocolBased) {
    myTitle = title;
    myDescription = description;
    myDefaultPort = defaultPort;
    myProtocolBased = protocolBased;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getDescription() {
    return myDescription;
  }

  public Icon getIcon() {
    return myProtocolBased ? AllIcons.Nodes.WebFolder : AllIcons.Nodes.Folder;
  }

  public int getDefaultPort() {
    return myDefaultPort;
  }

  public String getDefaultRootFolder() {
    return "/";
  }

  public boolean isProtocolBased() {
    return myProtocolBased;
  }

  /** Whether files have to be copied to the server, which all but the in-place server need. */
  public boolean needsTransfer() {
    // MOUNT needs transfer though it is not protocol-based: copying into a folder is still a
    // transfer.
    return this != LOCAL;
  }

  @Override
  public String toString() {
    // String conversion yields the title, not the constant name; anything that has to read the
    // value back needs name().
    return myTitle;
  }
}
