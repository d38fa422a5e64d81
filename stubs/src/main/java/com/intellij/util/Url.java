// Stands in for the host IDE's API: an address: scheme, authority, path and the parameters after it.
package com.intellij.util;

public interface Url {
  String getScheme();

  String getAuthority();

  String getPath();

  /** The query and fragment, with their '?' or '#'; empty when there are none. */
  String getParameters();

  default boolean isInLocalFileSystem() {
    return "file".equals(getScheme());
  }

  default Url trimParameters() {
    return getParameters().isEmpty() ? this : new UrlImpl(getScheme(), getAuthority(), getPath(), "");
  }

  default String toDecodedForm() {
    return (getScheme() == null ? "" : getScheme() + "://") + (getAuthority() == null ? "" : getAuthority()) + getPath() + getParameters();
  }

  default String toExternalForm() {
    return toDecodedForm();
  }
}
