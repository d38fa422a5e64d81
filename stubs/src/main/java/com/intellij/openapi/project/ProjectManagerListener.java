// Stands in for the host IDE's API: hears projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default void projectClosed(Project project) {
  }
}
