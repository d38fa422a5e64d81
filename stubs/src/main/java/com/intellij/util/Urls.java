// Stands in for the host IDE's API: makes and compares addresses.
package com.intellij.util;

import java.util.Collection;

public final class Urls {
  private Urls() {
  }

  /** Splits "scheme://authority/path?query#fragment"; a text without a scheme is a path. */
  public static Url parse(String url) {
    int schemeEnd = url.indexOf("://");
    if (schemeEnd < 0) {
      return newLocalFileUrl(url);
    }
    String scheme = url.substring(0, schemeEnd);
    int pathStart = url.indexOf('/', schemeEnd + 3);
    String authority = url.substring(schemeEnd + 3, pathStart < 0 ? url.length() : pathStart);
    String rest = pathStart < 0 ? "/" : url.substring(pathStart);
    int parametersStart = firstIndexOf(rest, '?', '#');
    return new UrlImpl(scheme, authority, parametersStart < 0 ? rest : rest.substring(0, parametersStart),
                       parametersStart < 0 ? "" : rest.substring(parametersStart));
  }

  public static Url newLocalFileUrl(String path) {
    return new UrlImpl("file", "", path.replace('\\', '/'), "");
  }

  public static boolean equalsIgnoreParameters(Url url, Collection<Url> urls, boolean caseSensitive) {
    for (Url other : urls) {
      if (equals(url, other, caseSensitive, true)) {
        return true;
      }
    }
    return false;
  }

  public static boolean equals(Url url1, Url url2, boolean caseSensitive, boolean ignoreParameters) {
    Url first = ignoreParameters ? url1.trimParameters() : url1;
    Url second = ignoreParameters ? url2.trimParameters() : url2;
    String text1 = first.toDecodedForm();
    String text2 = second.toDecodedForm();
    return caseSensitive ? text1.equals(text2) : text1.equalsIgnoreCase(text2);
  }

  private static int firstIndexOf(String text, char first, char second) {
    int a = text.indexOf(first);
    int b = text.indexOf(second);
    return a < 0 ? b : b < 0 ? a : Math.min(a, b);
  }
}
