// Stands in for the host IDE's API: a language's support of one kind of remote connection.
package com.intellij.remote.ext;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remote.CredentialsType;

public abstract class CredentialsLanguageContribution<T> {
  public static final ExtensionPointName<CredentialsLanguageContribution<?>> EP_NAME =
    ExtensionPointName.create("com.intellij.remote.credentialsLanguageContribution");

  public abstract CredentialsType<T> getType();
}
