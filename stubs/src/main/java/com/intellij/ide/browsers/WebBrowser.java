// Stands in for the host IDE's API: a browser the IDE knows: its family, the path that starts it and its settings.
package com.intellij.ide.browsers;

public class WebBrowser {
  private final BrowserFamily myFamily;
  private String myPath;
  private BrowserSpecificSettings mySpecificSettings;

  public WebBrowser(BrowserFamily family, String path, BrowserSpecificSettings specificSettings) {
    myFamily = family;
    myPath = path;
    mySpecificSettings = specificSettings;
  }

  public BrowserFamily getFamily() {
    return myFamily;
  }

  public String getPath() {
    return myPath;
  }

  void setPath(String path) {
    myPath = path;
  }

  public BrowserSpecificSettings getSpecificSettings() {
    return mySpecificSettings;
  }

  void setSpecificSettings(BrowserSpecificSettings specificSettings) {
    mySpecificSettings = specificSettings;
  }
}
