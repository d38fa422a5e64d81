// Stands in for the host IDE's API: the kinds of browsers, with the command that starts each.
package com.intellij.ide.browsers;

public enum BrowserFamily {
  CHROME("google-chrome"), FIREFOX("firefox"), SAFARI("safari"), OPERA("opera"), EXPLORER("iexplore");

  private final String myExecutionPath;

  BrowserFamily(String executionPath) {
    myExecutionPath = executionPath;
  }

  public String getExecutionPath() {
    return myExecutionPath;
  }
}
