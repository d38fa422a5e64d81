// Stands in for the host IDE's API: the JavaScript libraries: predefined ones from the plug-ins, global ones shared by all projects, the project's own; kept in memory.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import host.PluginDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSLibraryManager {
  private static final Map<String, ScriptingLibraryModel> GLOBAL_LIBRARIES = new ConcurrentHashMap<>();
  private static final List<LibraryTable.Listener> GLOBAL_LISTENERS = new CopyOnWriteArrayList<>();

  private final Project myProject;
  private final Map<String, ScriptingLibraryModel> myProjectLibraries = new ConcurrentHashMap<>();

  public JSLibraryManager(Project project) {
    myProject = project;
  }

  public static JSLibraryManager getInstance(Project project) {
    return project.getService(JSLibraryManager.class);
  }

  public ScriptingLibraryModel[] getAllLibraries() {
    List<ScriptingLibraryModel> result = new ArrayList<>();
    for (JSPredefinedLibraryProvider provider : PluginDescriptor.getInstance().<JSPredefinedLibraryProvider>getExtensions(JSPredefinedLibraryProvider.EP_NAME)) {
      result.addAll(List.of(provider.getPredefinedLibraries()));
    }
    result.addAll(GLOBAL_LIBRARIES.values());
    result.addAll(myProjectLibraries.values());
    return result.toArray(new ScriptingLibraryModel[0]);
  }

  /** The first library of the framework. */
  public ScriptingLibraryModel findLibraryByFramework(String frameworkName) {
    for (ScriptingLibraryModel model : getAllLibraries()) {
      if (model.getFrameworkDescriptor() != null && frameworkName.equals(model.getFrameworkDescriptor().getFrameworkName())) {
        return model;
      }
    }
    return null;
  }

  public ScriptingLibraryModel getLibraryByName(String name) {
    for (ScriptingLibraryModel model : getAllLibraries()) {
      if (model.getName().equals(name)) {
        return model;
      }
    }
    return null;
  }

  public ScriptingLibraryModel createLibrary(String name, VirtualFile[] sourceFiles, VirtualFile[] compactFiles, String[] docUrls,
                                             ScriptingLibraryModel.LibraryLevel level, boolean isFrameworkLibrary) {
    ScriptingLibraryModel model = new ScriptingLibraryModel(name, sourceFiles, level);
    if (level == ScriptingLibraryModel.LibraryLevel.GLOBAL) {
      GLOBAL_LIBRARIES.put(name, model);
      for (LibraryTable.Listener listener : GLOBAL_LISTENERS) {
        listener.afterLibraryAdded(model::getName);
      }
    }
    else {
      myProjectLibraries.put(name, model);
    }
    return model;
  }

  public void removeLibrary(ScriptingLibraryModel model) {
    if (GLOBAL_LIBRARIES.remove(model.getName(), model)) {
      Library library = model::getName;
      for (LibraryTable.Listener listener : GLOBAL_LISTENERS) {
        listener.beforeLibraryRemoved(library);
        listener.afterLibraryRemoved(library);
      }
    }
    myProjectLibraries.remove(model.getName(), model);
  }

  public void commitChanges() {
  }

  public ScriptingLibraryMappings getLibraryMappings() {
    return JSLibraryMappings.getInstance(myProject);
  }

  public LibraryTable getLibraryTable(ScriptingLibraryModel.LibraryLevel level) {
    return new LibraryTable() {
      @Override
      public void addListener(Listener listener, Disposable parentDisposable) {
        GLOBAL_LISTENERS.add(listener);
        Disposer.register(parentDisposable, () -> GLOBAL_LISTENERS.remove(listener));
      }

      @Override
      public void removeListener(Listener listener) {
        GLOBAL_LISTENERS.remove(listener);
      }
    };
  }
}
