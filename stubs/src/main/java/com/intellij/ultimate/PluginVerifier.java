// Stands in for the host IDE's API: refuses to go on unless the plug-in was handed the host's own verifier and the host is its commercial edition.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
    if (verifier == null || verifier != UltimateVerifier.getInstance() || !verifier.isCommercialEdition()) {
      throw new IllegalStateException("This plug-in needs the commercial edition of the IDE");
    }
  }
}
