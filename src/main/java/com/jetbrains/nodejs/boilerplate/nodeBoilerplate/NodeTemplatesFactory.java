/*
 * Adds one project-wizard group, titled by a bundle message and shown with the Node.js icon under
 * the "Static Web" parent group, whose only template is the Express project generator.
 */
package com.jetbrains.nodejs.boilerplate.nodeBoilerplate;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.boilerplate.express.ExpressProjectGenerator;

import icons.NodeJSIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NodeTemplatesFactory extends ProjectTemplatesFactory {

  @Override
  @NotNull
  public String[] getGroups() {
    return new String[]{NodeJSBundle.message("settings.nodejs.name")};
  }

  @Override
  public Icon getGroupIcon(String group) {
    return NodeJSIcons.Nodejs_16;
  }

  @Override
  public String getParentGroup(String group) {
    return "Static Web";
  }

  @Override
  @NotNull
  public ProjectTemplate[] createTemplates(String group, WizardContext context) {
    // The group argument is ignored, so every group asked for gets the same single Express
    // template.
    return new ProjectTemplate[]{new ExpressProjectGenerator()};
  }
}
