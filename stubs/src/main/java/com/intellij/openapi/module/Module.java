// Stands in for the host IDE's API: a module of a project: here the project's one module on its folder.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;

public class Module {
  private final Project myProject;
  private final String myName;
  private final ModuleRootManager myRootManager;

  public Module(Project project, String name) {
    myProject = project;
    myName = name;
    myRootManager = new ModuleRootManager(project);
  }

  public String getName() {
    return myName;
  }

  public Project getProject() {
    return myProject;
  }

  public ModuleRootManager getRootManager() {
    return myRootManager;
  }
}
