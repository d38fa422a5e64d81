// Stands in for the host IDE's API: a plug-in's predefined JavaScript libraries (point JavaScript.predefinedLibraryProvider).
package com.intellij.lang.javascript.library;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Set;

public abstract class JSPredefinedLibraryProvider {
  public static final String EP_NAME = "JavaScript.predefinedLibraryProvider";

  public abstract ScriptingLibraryModel[] getPredefinedLibraries();

  public abstract Set<VirtualFile> getPredefinedLibraryFiles();
}
