// Stands in for the host IDE's API: which libraries apply to which folders (null: the whole project), kept in memory.
package com.intellij.webcore.libraries;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ScriptingLibraryMappings {
  private final Map<VirtualFile, Set<String>> myMappings;
  private final List<MappingsChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private final Function<String, ScriptingLibraryModel> myLibraries;

  public ScriptingLibraryMappings(Function<String, ScriptingLibraryModel> libraries, Map<VirtualFile, Set<String>> mappings) {
    myLibraries = libraries;
    myMappings = mappings;
  }

  public synchronized void associate(VirtualFile file, String libName, boolean isPredefined) {
    myMappings.computeIfAbsent(file, f -> new LinkedHashSet<>()).add(libName);
    for (MappingsChangeListener listener : myListeners) {
      listener.onAssociated(file, libName, isPredefined);
    }
  }

  public void associateWithProject(String libName) {
    associate(null, libName, false);
  }

  public synchronized void disassociate(VirtualFile file, String libName) {
    Set<String> names = myMappings.get(file);
    if (names != null && names.remove(libName)) {
      if (names.isEmpty()) {
        myMappings.remove(file);
      }
      for (MappingsChangeListener listener : myListeners) {
        listener.onDisassociated(file, libName);
      }
    }
  }

  /** Each mapped file (null: the project) with its library, or a compound library when it has several. */
  public synchronized Map<VirtualFile, ScriptingLibraryModel> getMappings() {
    Map<VirtualFile, ScriptingLibraryModel> result = new HashMap<>();
    for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
      List<ScriptingLibraryModel> models = new ArrayList<>();
      for (String name : entry.getValue()) {
        ScriptingLibraryModel model = myLibraries.apply(name);
        if (model != null) {
          models.add(model);
        }
      }
      if (models.size() == 1) {
        result.put(entry.getKey(), models.get(0));
      }
      else if (!models.isEmpty()) {
        result.put(entry.getKey(), new CompoundLibrary(models));
      }
    }
    return result;
  }

  /** Whether the library is associated with the project or with the file or a folder above it. */
  public synchronized boolean isLibraryInScopeFor(VirtualFile file, String libName) {
    for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
      VirtualFile root = entry.getKey();
      if (entry.getValue().contains(libName) && (root == null || file.toNioPath().startsWith(root.toNioPath()))) {
        return true;
      }
    }
    return false;
  }

  /** Whether a library that holds the library file applies to the file. */
  public synchronized boolean isApplicable(VirtualFile libraryFile, VirtualFile file) {
    for (Set<String> names : myMappings.values()) {
      for (String name : names) {
        ScriptingLibraryModel model = myLibraries.apply(name);
        if (model != null && model.getSourceFiles().contains(libraryFile) && isLibraryInScopeFor(file, name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Whether the library is associated with the whole project. */
  public synchronized boolean isAssociatedWithProject(String libName) {
    Set<String> names = myMappings.get(null);
    return names != null && names.contains(libName);
  }

  public void addMappingsChangeListener(MappingsChangeListener listener) {
    myListeners.add(listener);
  }

  public void removeMappingsChangeListener(MappingsChangeListener listener) {
    myListeners.remove(listener);
  }

  public static class CompoundLibrary extends ScriptingLibraryModel {
    private final List<ScriptingLibraryModel> myLibraries;

    public CompoundLibrary(List<ScriptingLibraryModel> libraries) {
      super("compound", VirtualFile.EMPTY_ARRAY, LibraryLevel.PROJECT);
      myLibraries = libraries;
    }

    public List<ScriptingLibraryModel> getLibraries() {
      return myLibraries;
    }
  }
}
