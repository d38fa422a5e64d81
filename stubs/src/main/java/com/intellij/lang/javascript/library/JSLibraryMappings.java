// Stands in for the host IDE's API: the JavaScript library mappings of a project, kept per project folder (in memory) so that a project opened again on it has them.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JSLibraryMappings extends ScriptingLibraryMappings {
  private static final Map<String, Map<VirtualFile, Set<String>>> MAPPINGS_BY_FOLDER = new ConcurrentHashMap<>();

  public JSLibraryMappings(Project project) {
    super(name -> JSLibraryManager.getInstance(project).getLibraryByName(name),
          MAPPINGS_BY_FOLDER.computeIfAbsent(project.getBasePath(), path -> new LinkedHashMap<>()));
  }

  public static JSLibraryMappings getInstance(Project project) {
    return project.getService(JSLibraryMappings.class);
  }

  public boolean isLibraryApplicableForFile(String libName, VirtualFile file) {
    return isLibraryInScopeFor(file, libName);
  }
}
