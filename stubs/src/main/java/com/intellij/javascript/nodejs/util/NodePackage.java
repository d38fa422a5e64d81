// Stands in for the host IDE's API: a node package by its folder.
package com.intellij.javascript.nodejs.util;

public class NodePackage {
  private final String mySystemDependentPath;

  public NodePackage(String systemDependentPath) {
    mySystemDependentPath = systemDependentPath;
  }

  public String getSystemDependentPath() {
    return mySystemDependentPath;
  }
}
