// Stands in for the host IDE's API: the framework (name and version) a scripting library belongs to.
package com.intellij.webcore;

public class ScriptingFrameworkDescriptor {
  private final String myFrameworkName;
  private final String myVersion;

  public ScriptingFrameworkDescriptor(String frameworkName, String version) {
    myFrameworkName = frameworkName;
    myVersion = version;
  }

  public String getFrameworkName() {
    return myFrameworkName;
  }

  public String getVersion() {
    return myVersion;
  }
}
