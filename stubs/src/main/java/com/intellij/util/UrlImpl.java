// Stands in for the host IDE's API: a plain address.
package com.intellij.util;

import java.util.Objects;

public final class UrlImpl implements Url {
  private final String myScheme;
  private final String myAuthority;
  private final String myPath;
  private final String myParameters;

  public UrlImpl(String scheme, String authority, String path, String parameters) {
    myScheme = scheme;
    myAuthority = authority;
    myPath = path;
    myParameters = parameters == null ? "" : parameters;
  }

  @Override
  public String getScheme() {
    return myScheme;
  }

  @Override
  public String getAuthority() {
    return myAuthority;
  }

  @Override
  public String getPath() {
    return myPath;
  }

  @Override
  public String getParameters() {
    return myParameters;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UrlImpl url && Objects.equals(myScheme, url.myScheme) && Objects.equals(myAuthority, url.myAuthority) &&
           myPath.equals(url.myPath) && myParameters.equals(url.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myScheme, myAuthority, myPath, myParameters);
  }

  @Override
  public String toString() {
    // This gives the path unencoded, since Url.toExternalForm in these stubs is the decoded form;
    // the IDE's UrlImpl percent-encodes it.
    return toExternalForm();
  }
}
