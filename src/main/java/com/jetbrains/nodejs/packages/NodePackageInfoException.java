/*
 * Wraps a failure to load a package's npm info, keeping the package name so formatHtmlDescription
 * can show it together with the cause's message.
 */
package com.jetbrains.nodejs.packages;

import org.jetbrains.annotations.NotNull;

/**
 * `npm info` of a package failed.
 */
public class NodePackageInfoException extends Exception {
  private final String myPackageName;

  public NodePackageInfoException(@NotNull String packageName, @NotNull Throwable cause) {
    super("Cannot load info of '" + packageName + "': " + cause.getMessage(), cause);
    myPackageName = packageName;
  }

  @NotNull
  public String formatHtmlDescription() {
    // String.valueOf turns a cause without a message into the text null, so escape never receives
    // null.
    return "<html><body>Cannot load info of <b>" + NodePackageInfo.escape(myPackageName) + "</b><pre>"
           + NodePackageInfo.escape(String.valueOf(getCause().getMessage())) + "</pre></body></html>";
  }
}
