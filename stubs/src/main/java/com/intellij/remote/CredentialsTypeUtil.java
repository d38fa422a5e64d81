// Stands in for the host IDE's API: which kinds of remote connections a language supports.
package com.intellij.remote;

import com.intellij.remote.ext.CredentialsLanguageContribution;

public final class CredentialsTypeUtil {
  private CredentialsTypeUtil() {
  }

  public static boolean isCredentialsTypeSupportedForLanguage(CredentialsType<?> type,
                                                             Class<? extends CredentialsLanguageContribution> languageContributionClass) {
    return CredentialsLanguageContribution.EP_NAME.getExtensionList().stream()
      .anyMatch(contribution -> languageContributionClass.isInstance(contribution) && contribution.getType().equals(type));
  }
}
