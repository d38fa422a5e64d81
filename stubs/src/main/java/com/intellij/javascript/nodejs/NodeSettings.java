// Stands in for the host IDE's API: the Node.js settings: interpreter path and whether to index submodules.
package com.intellij.javascript.nodejs;

import java.util.Objects;

public class NodeSettings implements NodePathSettings {
  private final String myInterpreterPath;
  private final boolean myIndexSubModules;

  public NodeSettings(String interpreterPath, boolean indexSubModules) {
    myInterpreterPath = interpreterPath;
    myIndexSubModules = indexSubModules;
  }

  @Override
  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  public boolean indexSubModules() {
    return myIndexSubModules;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NodeSettings that && myIndexSubModules == that.myIndexSubModules && Objects.equals(myInterpreterPath, that.myInterpreterPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myInterpreterPath, myIndexSubModules);
  }
}
