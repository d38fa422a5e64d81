// Stands in for the host IDE's API: makes the tabs of tool windows.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static ContentFactory getInstance() {
    return INSTANCE;
  }

  /**
   * isLockable is ignored here; the platform's factory makes such a tab pinnable.
   */
  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new Content(component, displayName);
  }
}
