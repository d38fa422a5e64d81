// Stands in for the host IDE's API: a file of the virtual file system, here always a file on disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";

  private final Path myPath;

  VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  /** A file that is not on disk; it gives its own name, type and content. */
  protected VirtualFile() {
    myPath = null;
  }

  public String getName() {
    Path name = myPath.getFileName();
    return name == null ? myPath.toString() : name.toString();
  }

  public String getNameWithoutExtension() {
    return com.intellij.openapi.util.io.FileUtil.getNameWithoutExtension(getName());
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getPath() {
    return myPath.toString().replace('\\', '/');
  }

  public String getPresentableUrl() {
    return myPath.toString();
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public Path toNioPath() {
    return myPath;
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public boolean isValid() {
    return Files.exists(myPath);
  }

  public boolean exists() {
    return isValid();
  }

  public boolean isInLocalFileSystem() {
    return true;
  }

  public VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    if (!isDirectory()) {
      return EMPTY_ARRAY;
    }
    try (Stream<Path> children = Files.list(myPath)) {
      return children.sorted().map(VirtualFile::new).toArray(VirtualFile[]::new);
    }
    catch (IOException e) {
      return EMPTY_ARRAY;
    }
  }

  public VirtualFile findChild(String name) {
    Path child = myPath.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    Path file = myPath.resolve(relativePath).normalize();
    return Files.exists(file) ? new VirtualFile(file) : null;
  }

  public com.intellij.openapi.fileTypes.FileType getFileType() {
    return com.intellij.openapi.fileTypes.FileTypeRegistry.getFileTypeByExtension(getExtension());
  }

  public long getLength() {
    try {
      return Files.size(myPath);
    }
    catch (IOException e) {
      return 0;
    }
  }

  public long getTimeStamp() {
    try {
      return Files.getLastModifiedTime(myPath).toMillis();
    }
    catch (IOException e) {
      return 0;
    }
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(myPath);
  }

  public Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile file && file.myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return getUrl();
  }

  public String getPresentableName() {
    return getName();
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    return new VirtualFile(Files.createDirectory(myPath.resolve(name)));
  }
}
