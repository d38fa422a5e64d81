// Stands in for the host IDE's API: a node inside a Windows Subsystem for Linux distribution (never found on Linux).
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;

import java.nio.file.Path;

public abstract class WslNodeInterpreter implements NodeJsInterpreter {
  public abstract Distribution getDistribution();

  public interface Distribution {
    String getWslPath(Path windowsPath);
  }
}
