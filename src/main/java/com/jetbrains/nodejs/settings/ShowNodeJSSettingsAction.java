/*
 * Menu or toolbar action that opens the Node.js settings dialog for the project in the event's
 * context. update re-applies the Node.js icon and hides and disables the action when there is no
 * project.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.nodejs.NodeJSBundle;

import icons.NodeJSIcons;

public class ShowNodeJSSettingsAction extends AnAction {
  public ShowNodeJSSettingsAction() {
    super(NodeJSBundle.message("settings.nodejs.name"), NodeJSBundle.message("settings.nodejs.name"), NodeJSIcons.Nodejs_16);
  }

  public void actionPerformed(AnActionEvent anActionEvent) {
    Project project = anActionEvent.getData(CommonDataKeys.PROJECT);

    // Without a project the action does nothing; update normally keeps it hidden in that case.
    if (project != null) {
      NodeSettingsUtil.showDialog(project, null);
    }
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    Presentation p = e.getPresentation();
    p.setIcon(NodeJSIcons.Nodejs_16);

    Project project = e.getData(CommonDataKeys.PROJECT);
    boolean active = project != null;
    p.setEnabled(active);
    p.setVisible(active);
  }
}
