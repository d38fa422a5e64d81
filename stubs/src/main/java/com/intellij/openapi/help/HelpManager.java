// Stands in for the host IDE's API: opens help topics; printed to the console.
package com.intellij.openapi.help;

public class HelpManager {
  private static final HelpManager INSTANCE = new HelpManager();

  public static HelpManager getInstance() {
    return INSTANCE;
  }

  public void invokeHelp(String topic) {
    System.out.println("Help: " + topic);
  }
}
