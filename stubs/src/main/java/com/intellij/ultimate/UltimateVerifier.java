// Stands in for the host IDE's API: the service that only the commercial edition of the host has; the host hands it to the plug-ins that need that edition.
package com.intellij.ultimate;

import com.intellij.openapi.application.ApplicationManager;

public final class UltimateVerifier {
  public static UltimateVerifier getInstance() {
    return ApplicationManager.getApplication().getService(UltimateVerifier.class);
  }
}
