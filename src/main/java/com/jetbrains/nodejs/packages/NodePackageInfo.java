/*
 * Holds what npm info reported for one package and renders it as HTML details.
 * formatHtmlDescription always shows the description. It leaves out the latest version when that
 * is null, and the author and repository when they are null or empty. Every value passes through
 * escape, which NodePackageInfoException also uses for its error text.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What `npm info` tells of a package: its versions (newest first), latest version, author and repository.
 */
public class NodePackageInfo {
  private final String myName;
  private final String myDescription;
  /**
   * The list is stored as given, without copying, and getVersions returns that same list.
   */
  private final List<String> myVersions;
  private final String myLatestVersion;
  private final String myAuthor;
  private final String myRepositoryUrl;

  public NodePackageInfo(@NotNull String name,
                         @NotNull String description,
                         @NotNull List<String> versions,
                         @Nullable String latestVersion,
                         @Nullable String author,
                         @Nullable String repositoryUrl) {
    myName = name;
    myDescription = description;
    myVersions = versions;
    myLatestVersion = latestVersion;
    myAuthor = author;
    myRepositoryUrl = repositoryUrl;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  public List<String> getVersions() {
    return myVersions;
  }

  @Nullable
  public String getLatestVersion() {
    return myLatestVersion;
  }

  /** The details the packages panel shows: description, latest version, author and repository link. */
  @NotNull
  public String formatHtmlDescription() {
    StringBuilder html = new StringBuilder("<html><body>");
    html.append(escape(myDescription));
    if (myLatestVersion != null) {
      html.append("<br/><b>Latest version:</b> ").append(escape(myLatestVersion));
    }
    if (StringUtil.isNotEmpty(myAuthor)) {
      html.append("<br/><b>Author:</b> ").append(escape(myAuthor));
    }
    if (StringUtil.isNotEmpty(myRepositoryUrl)) {
      // The URL appears twice, as link target and as link text, and both are escaped, so a quote
      // inside it cannot end the href attribute.
      html.append("<br/><a href=\"").append(escape(myRepositoryUrl)).append("\">").append(escape(myRepositoryUrl)).append("</a>");
    }
    return html.append("</body></html>").toString();
  }

  static String escape(@NotNull String text) {
    // The ampersand is replaced first. If it came later, the &lt; produced for < would turn into
    // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
