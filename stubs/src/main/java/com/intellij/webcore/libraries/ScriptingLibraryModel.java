// Stands in for the host IDE's API: a scripting library, its name, level and source files.
package com.intellij.webcore.libraries;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.ScriptingFrameworkDescriptor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScriptingLibraryModel {
  public enum LibraryLevel { GLOBAL, PROJECT, PREDEFINED }

  private final String myName;
  private Set<VirtualFile> mySourceFiles;
  private ScriptingFrameworkDescriptor myFrameworkDescriptor;

  /**
   * The level argument is dropped in this stub, so no model records whether it is predefined; the
   * platform's model keeps its level.
   */
  public ScriptingLibraryModel(String name, VirtualFile[] sourceFiles, LibraryLevel level) {
    myName = name;
    setSourceFiles(sourceFiles);
  }

  public static ScriptingLibraryModel createPredefinedLibrary(String name, VirtualFile[] files, String docUrl, boolean isCompact) {
    return new ScriptingLibraryModel(name, files, LibraryLevel.PREDEFINED);
  }

  public String getName() {
    return myName;
  }

  public Set<VirtualFile> getSourceFiles() {
    return mySourceFiles;
  }

  public void setSourceFiles(VirtualFile[] files) {
    mySourceFiles = new LinkedHashSet<>(Arrays.asList(files));
  }

  /** The source files, with each folder replaced by the files under it. */
  public Set<VirtualFile> getAllFiles() {
    return getSourceFiles();
  }

  public Set<VirtualFile> getExpandedSourceFiles() {
    Set<VirtualFile> result = new LinkedHashSet<>();
    for (VirtualFile file : mySourceFiles) {
      expand(file, result);
    }
    return result;
  }

  private static void expand(VirtualFile file, Set<VirtualFile> result) {
    if (file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) {
        expand(child, result);
      }
    }
    else {
      result.add(file);
    }
  }

  public ScriptingFrameworkDescriptor getFrameworkDescriptor() {
    return myFrameworkDescriptor;
  }

  public void setFrameworkDescriptor(ScriptingFrameworkDescriptor descriptor) {
    myFrameworkDescriptor = descriptor;
  }

  @Override
  public String toString() {
    return myName;
  }
}
