// Stands in for the host IDE's API: a project opened on a folder.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Project extends UserDataHolder, Disposable {
  String getName();

  String getBasePath();

  <T> T getService(Class<T> serviceClass);

  <T> T getComponent(Class<T> componentClass);

  boolean isDisposed();

  default boolean isDefault() {
    return false;
  }

  default boolean isOpen() {
    return !isDisposed();
  }

  /**
   * A new bus per call here; an IDE project keeps one bus.
   */
  default com.intellij.util.messages.MessageBus getMessageBus() {
    return new com.intellij.util.messages.MessageBus();
  }

  default com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(getBasePath());
  }
}
