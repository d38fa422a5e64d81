// Stands in for the host IDE's API: the JavaScript library mappings of a project, kept in its .idea folder.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.util.LinkedHashMap;

@State(name = "JavaScriptLibraryMappings", storages = @Storage("jsLibraryMappings.xml"))
public class JSLibraryMappings extends ScriptingLibraryMappings {
  public JSLibraryMappings(Project project) {
    super(name -> JSLibraryManager.getInstance(project).getLibraryByName(name), new LinkedHashMap<>());
  }

  public static JSLibraryMappings getInstance(Project project) {
    return project.getService(JSLibraryMappings.class);
  }

  public boolean isLibraryApplicableForFile(String libName, VirtualFile file) {
    return isLibraryInScopeFor(file, libName);
  }
}
