// Stands in for the host IDE's API: the dependency fields of package.json.
package com.intellij.javascript.nodejs;

public enum PackageJsonField {
  dependencies, devDependencies, peerDependencies, optionalDependencies;

  public String getName() {
    return name();
  }
}
