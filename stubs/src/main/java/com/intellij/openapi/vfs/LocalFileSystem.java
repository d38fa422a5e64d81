// Stands in for the host IDE's API: finds virtual files over the real file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByNioFile(Path path) {
    return path != null && Files.exists(path) ? new VirtualFile(path) : null;
  }

  public VirtualFile findFileByIoFile(File file) {
    return file == null ? null : findFileByNioFile(file.toPath());
  }

  public VirtualFile findFileByPath(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    try {
      return findFileByNioFile(Path.of(path));
    }
    catch (InvalidPathException e) {
      return null;
    }
  }

  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFileByIoFile(file);
  }

  public VirtualFile refreshAndFindFileByNioFile(Path path) {
    return findFileByNioFile(path);
  }

  public void refresh(boolean asynchronous) {
  }

  /** Tells the application that the files changed on disk, as the host's refresh does when it finds them changed. */
  public void refreshFiles(Iterable<? extends VirtualFile> files) {
    java.util.List<com.intellij.openapi.vfs.newvfs.events.VFileEvent> events = new java.util.ArrayList<>();
    for (VirtualFile file : files) {
      events.add(new com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(file));
    }
    com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
  }
}
