// Stands in for the host IDE's API: a component of a project (point: the descriptor's project-components), created when the project opens.
package com.intellij.openapi.components;

public interface ProjectComponent {
  default void initComponent() {
  }

  default void projectOpened() {
  }

  default void projectClosed() {
  }

  default void disposeComponent() {
  }

  default String getComponentName() {
    return getClass().getName();
  }
}
