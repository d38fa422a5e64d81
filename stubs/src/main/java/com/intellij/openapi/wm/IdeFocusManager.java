// Stands in for the host IDE's API: moves the keyboard focus.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

public final class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) {
    return INSTANCE;
  }

  public void requestFocus(Component component, boolean forced) {
    if (component != null) {
      component.requestFocusInWindow();
    }
  }
}
