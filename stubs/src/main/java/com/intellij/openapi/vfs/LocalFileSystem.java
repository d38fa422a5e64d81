// Stands in for the host IDE's API: finds virtual files over the real file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();
  private final List<VirtualFileListener> myListeners = new CopyOnWriteArrayList<>();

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

  public void addVirtualFileListener(VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(VirtualFileListener listener) {
    myListeners.remove(listener);
  }

  /** Tells the listeners that the file's contents changed (host use: a document was saved, or a refresh found a change). */
  public void fireContentsChanged(Object requestor, VirtualFile file, boolean fromSave) {
    VirtualFileEvent event = new VirtualFileEvent(requestor, file, file.getParent(), fromSave, !fromSave);
    for (VirtualFileListener listener : myListeners) {
      listener.contentsChanged(event);
    }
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
