// Stands in for the host IDE's API: gives an application service.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;

public final class ServiceManager {
  private ServiceManager() {
  }

  public static <T> T getService(Class<T> serviceClass) {
    return ApplicationManager.getApplication().getService(serviceClass);
  }

  public static <T> T getService(com.intellij.openapi.project.Project project, Class<T> serviceClass) {
    return project.getService(serviceClass);
  }
}
