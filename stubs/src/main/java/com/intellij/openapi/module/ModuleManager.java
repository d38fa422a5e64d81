// Stands in for the host IDE's API: the modules of a project: one, named as the project, on its folder.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public class ModuleManager {
  private final Module[] myModules;

  public ModuleManager(Project project) {
    myModules = new Module[]{new Module(project, project.getName())};
  }

  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public Module[] getModules() {
    return myModules;
  }
}
