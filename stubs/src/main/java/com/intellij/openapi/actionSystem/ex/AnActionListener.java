// Stands in for the host IDE's API: hears of each action performed.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

public interface AnActionListener {
  default void beforeActionPerformed(AnAction action, DataContext dataContext, AnActionEvent event) {
  }

  default void afterActionPerformed(AnAction action, DataContext dataContext, AnActionEvent event) {
  }
}
