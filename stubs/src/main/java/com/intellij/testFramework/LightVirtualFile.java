// Stands in for the host IDE's API: a file kept in memory, with a name, a type and a text.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final FileType myFileType;
  private CharSequence myContent;
  private long myTimeStamp;

  public LightVirtualFile(String name, FileType fileType, CharSequence text) {
    myName = name;
    myFileType = fileType;
    myContent = text;
  }

  public CharSequence getContent() {
    return myContent;
  }

  /**
   * The requestor and fireEvent are ignored here and no change event is sent; only the text and a
   * counter timestamp change, unlike the IDE's file, which can notify listeners.
   */
  public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
    myContent = content;
    myTimeStamp++;
  }

  @Override
  public long getTimeStamp() {
    return myTimeStamp;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public String getPresentableUrl() {
    return getPath();
  }

  @Override
  public String getUrl() {
    return "mock://" + getPath();
  }

  @Override
  public FileType getFileType() {
    return myFileType;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  /**
   * Always true in this stub, which has no setter, while the IDE's light file can be marked
   * invalid.
   */
  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return false;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }

  @Override
  public byte[] contentsToByteArray() {
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  @Override
  public boolean equals(Object o) {
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
