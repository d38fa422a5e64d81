// Stands in for the host IDE's API: gives the running application.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static Application ourApplication;

  private ApplicationManager() {
  }

  public static synchronized Application getApplication() {
    // A disposed application is replaced here; the host keeps one.
    if (ourApplication == null || ourApplication.isDisposed()) {
      ourApplication = new Application();
    }
    return ourApplication;
  }
}
