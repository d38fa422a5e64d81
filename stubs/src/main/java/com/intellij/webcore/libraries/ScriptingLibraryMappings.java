// Stands in for the host IDE's API: which libraries apply to which folders (null: the whole project), a persistent state of its project.
package com.intellij.webcore.libraries;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ScriptingLibraryMappings implements PersistentStateComponent<Element> {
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

  /** Each mapping's folder (none: the project) with its library names. */
  @Override
  public synchronized Element getState() {
    Element state = new Element("state");
    for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
      Element mapping = new Element("mapping");
      if (entry.getKey() != null) {
        mapping.setAttribute("folder", entry.getKey().getPath());
      }
      for (String name : entry.getValue()) {
        mapping.addContent(new Element("library").setAttribute("name", name));
      }
      state.addContent(mapping);
    }
    return state;
  }

  @Override
  public synchronized void loadState(Element state) {
    for (Object child : state.getChildren("mapping")) {
      Element mapping = (Element)child;
      String folder = mapping.getAttributeValue("folder");
      VirtualFile file = folder == null ? null : LocalFileSystem.getInstance().findFileByPath(folder);
      if (folder == null || file != null) {
        for (Object library : mapping.getChildren("library")) {
          myMappings.computeIfAbsent(file, f -> new LinkedHashSet<>()).add(((Element)library).getAttributeValue("name"));
        }
      }
    }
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
