package com.jetbrains.liveEdit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugSession;
import host.BrowserDebugSession;
import host.HostProject;
import host.Launcher;
import host.StandInBrowser;

import java.nio.file.Path;

/** A project opened on a folder and a debug session of its page in the stand-in browser, which answers as it is told. */
final class PageSession implements AutoCloseable {
  /**
   * The scripts and sheets in the answers are served from this same host and port.
   */
  static final String PAGE = "http://localhost:8080/index.html";

  final HostProject project;
  final StandInBrowser browser;
  XDebugSession session;

  PageSession(Path folder, String answers) throws Exception {
    project = Launcher.openProject(folder);
    // The answers must be one JSON object keyed by method, or getAsJsonObject throws.
    browser = new StandInBrowser(JsonParser.parseString(answers).getAsJsonObject(), null);
    session = BrowserDebugSession.start(project, browser, PAGE);
  }

  /** What the browser got with the method once it got it; fails after a while. */
  JsonObject waitFor(String method) throws InterruptedException {
    // This waits at most 5000 ms.
    JsonObject message = browser.waitFor(method, 5000);
    if (message == null) {
      throw new AssertionError("the browser got no " + method + ", only " + browser.getReceived());
    }
    return message.getAsJsonObject("params");
  }

  /** Waits until what was scheduled has run. */
  static void waitForIdle() throws InterruptedException {
    ApplicationManager.getApplication().waitForIdle(10000);
  }

  @Override
  public void close() {
    // A test may already have stopped the session.
    if (!session.isStopped()) {
      session.stop();
    }
    Disposer.dispose(project);
    // Both options go back to off, so a test that turns one on leaves nothing set for the next.
    LiveEditOptions options = LiveEditOptions.getInstance();
    options.setChromeUpdateOnChanges(false);
    options.setChromeUpdateApp(false);
  }
}
