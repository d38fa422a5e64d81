// Stands in for the host IDE's API: a tool window; what is added to it is printed to the console.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

public class ToolWindow {
  private final ContentManager myContentManager;

  public ToolWindow(String id) {
    myContentManager = new ContentManager(id);
  }

  public ContentManager getContentManager() {
    return myContentManager;
  }

  public void activate(Runnable runnable) {
    if (runnable != null) {
      // Runs at once here; the platform runs it once the window is activated.
      runnable.run();
    }
  }

  private final com.intellij.openapi.Disposable myDisposable = com.intellij.openapi.util.Disposer.newDisposable();

  /** Disposed when the tool window is. */
  public com.intellij.openapi.Disposable getDisposable() {
    return myDisposable;
  }
}
