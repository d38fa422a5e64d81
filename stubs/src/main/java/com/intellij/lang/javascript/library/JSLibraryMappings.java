// Stands in for the host IDE's API: the JavaScript library mappings of a project.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

public class JSLibraryMappings extends ScriptingLibraryMappings {
  public JSLibraryMappings(Project project) {
    super(name -> JSLibraryManager.getInstance(project).getLibraryByName(name));
  }

  public static JSLibraryMappings getInstance(Project project) {
    return project.getService(JSLibraryMappings.class);
  }

  public boolean isLibraryApplicableForFile(String libName, VirtualFile file) {
    return isLibraryInScopeFor(file, libName);
  }
}
