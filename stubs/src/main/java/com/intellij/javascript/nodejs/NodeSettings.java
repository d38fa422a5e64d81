// Stands in for the host IDE's API: a Node.js interpreter path, and the npm found beside it.
package com.intellij.javascript.nodejs;

import java.io.File;

public class NodeSettings implements NodePathSettings {
  private final String myInterpreterPath;
  private final boolean myIndexSubModules;

  public NodeSettings(String interpreterPath) {
    this(interpreterPath, false);
  }

  public NodeSettings(String interpreterPath, boolean indexSubModules) {
    myInterpreterPath = interpreterPath;
    myIndexSubModules = indexSubModules;
  }

  @Override
  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  /** Finding the global modules folder is left out here: modules are found in the project's node_modules. */
  public void initGlobalNodeModulesDir() {
  }

  public boolean isIndexSubModules() {
    return myIndexSubModules;
  }

  /** The npm beside the interpreter: its npm-cli.js in an install of node, or the npm next to it; null when none is there. */
  public String getGuessedNpmExePath() {
    File dir = new File(myInterpreterPath).getAbsoluteFile().getParentFile();
    if (dir == null) {
      return null;
    }
    File[] candidates = {
      new File(dir, "node_modules/npm/bin/npm-cli.js"),
      new File(dir.getParentFile(), "lib/node_modules/npm/bin/npm-cli.js"),
      new File(dir, "npm"),
    };
    for (File candidate : candidates) {
      if (candidate.isFile()) {
        return candidate.getPath();
      }
    }
    return null;
  }

  public boolean indexSubModules() {
    return myIndexSubModules;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NodeSettings that && myIndexSubModules == that.myIndexSubModules && java.util.Objects.equals(myInterpreterPath, that.myInterpreterPath);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(myInterpreterPath, myIndexSubModules);
  }
}
