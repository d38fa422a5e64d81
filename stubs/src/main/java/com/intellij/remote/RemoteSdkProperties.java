// Stands in for the host IDE's API: the interpreter path, helpers folder and path mappings of a remote interpreter.
package com.intellij.remote;

import com.intellij.util.PathMappingSettings;

public interface RemoteSdkProperties {
  String getInterpreterPath();

  void setInterpreterPath(String interpreterPath);

  String getHelpersPath();

  void setHelpersPath(String helpersPath);

  PathMappingSettings getPathMappings();

  void setPathMappings(PathMappingSettings pathMappings);

  /** The interpreter path in a full path (the connection's id followed by the path): what follows the host part. */
  static String getInterpreterPathFromFullPath(String fullPath) {
    int scheme = fullPath.indexOf("://");
    if (scheme < 0) {
      return fullPath;
    }
    int slash = fullPath.indexOf('/', scheme + 3);
    return slash < 0 ? "" : fullPath.substring(slash);
  }
}
