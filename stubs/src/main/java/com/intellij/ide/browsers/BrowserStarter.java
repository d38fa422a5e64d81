// Stands in for the host IDE's API: opens the browser that a run's settings ask for once the run has started; there is no browser here.
package com.intellij.ide.browsers;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.ProcessHandler;

public class BrowserStarter {
  public BrowserStarter(RunConfiguration runConfiguration, StartBrowserSettings settings, ProcessHandler processHandler) {
  }

  public void start() {
  }
}
