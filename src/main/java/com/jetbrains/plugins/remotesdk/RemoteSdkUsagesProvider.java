package com.jetbrains.plugins.remotesdk;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Tells the usage statistics which kinds of remote connections a language's remote interpreters use (registered under
 * com.jetbrains.plugins.remotesdk.remoteSdkUsagesProvider).
 */
public abstract class RemoteSdkUsagesProvider {
  /**
   * Providers are found under this name, which must match the plugin's registration.
   */
  public static final ExtensionPointName<RemoteSdkUsagesProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.plugins.remotesdk.remoteSdkUsagesProvider");

  /**
   * The language whose remote interpreters this provider reports.
   */
  public abstract @NotNull Language getLanguage();

  /** The credentials types of the remote interpreters in use: application-wide ones for a null project. */
  public abstract @NotNull List<@NotNull Class<?>> getRemoteSdkTypes(@Nullable Project project);
}
