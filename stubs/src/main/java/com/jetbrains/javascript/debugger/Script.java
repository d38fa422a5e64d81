// Stands in for the host IDE's API: a script that a JavaScript VM has loaded, with the source map found for it.
package com.jetbrains.javascript.debugger;

import com.intellij.ide.browsers.Url;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

public class Script {
  public enum Type {NATIVE, EXTENSION, NORMAL}

  private final Url myUrl;
  private final Type myType;
  private final int myLine;
  private volatile SourceMap mySourceMap;

  public Script(Url url, Type type, int line) {
    myUrl = url;
    myType = type;
    myLine = line;
  }

  /** Where the VM loaded it from; null for a script without a name. */
  public Url getUrl() {
    return myUrl;
  }

  public Type getType() {
    return myType;
  }

  /** The line of its file on which the script starts. */
  public int getLine() {
    return myLine;
  }

  public SourceMap getSourceMap() {
    return mySourceMap;
  }

  public void setSourceMap(SourceMap sourceMap) {
    mySourceMap = sourceMap;
  }

  @Override
  public String toString() {
    return myUrl == null ? "<unnamed script>" : myUrl.getPath();
  }
}
