// Stands in for the host IDE's API: a package installed in a project, as the packages panel lists it.
package com.intellij.webcore.packaging;

public class InstalledPackage {
  private final String myName;
  private final String myVersion;

  public InstalledPackage(String name, String version) {
    myName = name;
    myVersion = version;
  }

  public String getName() {
    return myName;
  }

  public String getVersion() {
    return myVersion;
  }

  @Override
  public String toString() {
    return myName + " " + myVersion;
  }
}
