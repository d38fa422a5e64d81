// Stands in for the host IDE's API: path helpers.
package com.intellij.util;

import java.io.File;
import java.net.URISyntaxException;

public final class PathUtil {
  private PathUtil() {
  }

  /** The last name of the path (either separator). */
  public static String getFileName(String path) {
    String trimmed = path.replaceAll("[/\\\\]+$", "");
    return trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1);
  }

  /** "C:/a" becomes "c:/a"; other paths stay as they are. */
  public static String driveLetterToLowerCase(String path) {
    if (path != null && path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
      return Character.toLowerCase(path.charAt(0)) + path.substring(1);
    }
    return path;
  }

  /** The jar, or the classes folder, that the class was loaded from. */
  public static String getJarPathForClass(Class<?> aClass) {
    try {
      return new File(aClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The path without its last name: "/usr/bin" for "/usr/bin/node", "" for "node". */
  public static String getParentPath(String path) {
    String independent = path.replace('\\', '/');
    int slash = independent.lastIndexOf('/');
    return slash < 0 ? "" : slash == 0 ? "/" : independent.substring(0, slash);
  }
}
