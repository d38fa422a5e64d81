// Stands in for the host IDE's API: the service that the host hands to the plug-ins that need its commercial edition. This host is not that edition, unless a test's own call makes it so.
package com.intellij.ultimate;

import com.intellij.openapi.application.ApplicationManager;

public final class UltimateVerifier {
  private static volatile boolean ourCommercialEdition;

  public static UltimateVerifier getInstance() {
    return ApplicationManager.getApplication().getService(UltimateVerifier.class);
  }

  boolean isCommercialEdition() {
    return ourCommercialEdition;
  }

  /** For tests only: the host they start behind the edition check is the commercial edition. */
  public static void setCommercialEditionForTests() {
    ourCommercialEdition = true;
  }
}
