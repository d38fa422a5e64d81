// Stands in for the host IDE's API: a plug-in's predefined JavaScript libraries (point JavaScript.predefinedLibraryProvider).
package com.intellij.lang.javascript.library;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Set;

public abstract class JSPredefinedLibraryProvider {
  public static final String EP_NAME = "JavaScript.predefinedLibraryProvider";

  public abstract ScriptingLibraryModel[] getPredefinedLibraries();

  /** The libraries of all registered providers. */
  public static java.util.Set<ScriptingLibraryModel> getAllPredefinedLibraries(com.intellij.openapi.project.Project project) {
    java.util.Set<ScriptingLibraryModel> libraries = new java.util.LinkedHashSet<>();
    for (JSPredefinedLibraryProvider provider : host.PluginDescriptor.getInstance().<JSPredefinedLibraryProvider>getExtensions(EP_NAME)) {
      libraries.addAll(java.util.List.of(provider.getPredefinedLibraries()));
    }
    return libraries;
  }

  public abstract Set<VirtualFile> getPredefinedLibraryFiles();
}
