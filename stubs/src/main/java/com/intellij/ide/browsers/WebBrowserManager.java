// Stands in for the host IDE's API: the browsers the IDE knows, one of each family, with the settings of each (in memory).
package com.intellij.ide.browsers;

import com.intellij.ide.browsers.firefox.FirefoxSettings;

import java.util.List;

public final class WebBrowserManager {
  private static final WebBrowserManager INSTANCE = new WebBrowserManager();

  /**
   * Only Firefox here, so other families give null, unlike the platform's default list.
   */
  private final List<WebBrowser> myBrowsers = List.of(new WebBrowser(BrowserFamily.FIREFOX, BrowserFamily.FIREFOX.getExecutionPath(), new FirefoxSettings()));

  public static WebBrowserManager getInstance() {
    return INSTANCE;
  }

  public WebBrowser getFirstBrowser(BrowserFamily family) {
    return myBrowsers.stream().filter(browser -> browser.getFamily() == family).findFirst().orElse(null);
  }

  public void setBrowserSpecificSettings(WebBrowser browser, BrowserSpecificSettings settings) {
    browser.setSpecificSettings(settings);
  }

  public void setBrowserPath(WebBrowser browser, String path, boolean isActive) {
    browser.setPath(path);
  }
}
