/*
 * Pairs a field name with its short description, as created by PackageJsonEntries, and renders
 * both for display.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.openapi.util.text.StringUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A top-level field of package.json and what it is for.
 */
public class PackageJsonEntry {
  private final String myName;
  private final String myShortDescription;

  PackageJsonEntry(@NotNull String name, @NotNull String shortDescription) {
    myName = name;
    myShortDescription = shortDescription;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getShortDescription() {
    return myShortDescription;
  }

  @NotNull
  public String getHtmlFullDescription() {
    // Both strings are XML-escaped, so a name such as a<b shows as text and not as a tag:
    // <b>a&lt;b</b>.
    return "<b>" + StringEscapeUtils.escapeXml(myName) + "</b><p>" + StringEscapeUtils.escapeXml(myShortDescription) + "</p>";
  }

  @Override
  public String toString() {
    // The quoted name, such as "main", is what a plain-text listing of entries shows.
    return StringUtil.wrapWithDoubleQuote(myName);
  }
}
