// Stands in for the host IDE's API: the JavaScript libraries: predefined ones from the plug-ins, global ones shared by all projects (kept in the config folder), the project's own (kept in its .idea folder).
package com.intellij.lang.javascript.library;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@State(name = "JavaScriptLibraries", storages = @Storage("javascriptLibraries.xml"))
public class JSLibraryManager implements PersistentStateComponent<Element> {
  private static final List<LibraryTable.Listener> GLOBAL_LISTENERS = new CopyOnWriteArrayList<>();

  private final Project myProject;
  private final Map<String, ScriptingLibraryModel> myProjectLibraries = new ConcurrentHashMap<>();

  public JSLibraryManager(Project project) {
    myProject = project;
  }

  public static JSLibraryManager getInstance(Project project) {
    return project.getService(JSLibraryManager.class);
  }

  private static Map<String, ScriptingLibraryModel> globalLibraries() {
    return ApplicationManager.getApplication().getService(GlobalLibraries.class).myLibraries;
  }

  @Override
  public Element getState() {
    return writeLibraries(myProjectLibraries);
  }

  @Override
  public void loadState(Element state) {
    readLibraries(state, myProjectLibraries, ScriptingLibraryModel.LibraryLevel.PROJECT);
  }

  /** Each library with its name, framework and source files. */
  private static Element writeLibraries(Map<String, ScriptingLibraryModel> libraries) {
    Element state = new Element("state");
    for (ScriptingLibraryModel model : libraries.values()) {
      Element library = new Element("library").setAttribute("name", model.getName());
      if (model.getFrameworkDescriptor() != null) {
        library.setAttribute("framework", model.getFrameworkDescriptor().getFrameworkName());
        library.setAttribute("version", model.getFrameworkDescriptor().getVersion());
      }
      for (VirtualFile file : model.getSourceFiles()) {
        library.addContent(new Element("file").setAttribute("path", file.getPath()));
      }
      state.addContent(library);
    }
    return state;
  }

  private static void readLibraries(Element state, Map<String, ScriptingLibraryModel> libraries, ScriptingLibraryModel.LibraryLevel level) {
    for (Object child : state.getChildren("library")) {
      Element library = (Element)child;
      List<VirtualFile> files = new ArrayList<>();
      for (Object fileChild : library.getChildren("file")) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(((Element)fileChild).getAttributeValue("path"));
        if (file != null) {
          files.add(file);
        }
      }
      ScriptingLibraryModel model = new ScriptingLibraryModel(library.getAttributeValue("name"), files.toArray(VirtualFile.EMPTY_ARRAY), level);
      if (library.getAttributeValue("framework") != null) {
        model.setFrameworkDescriptor(new ScriptingFrameworkDescriptor(library.getAttributeValue("framework"), library.getAttributeValue("version")));
      }
      libraries.put(model.getName(), model);
    }
  }

  /** The global libraries, kept in the host's config folder. */
  @State(name = "JavaScriptGlobalLibraries", storages = @Storage("javascriptLibraries.xml"))
  public static final class GlobalLibraries implements PersistentStateComponent<Element> {
    private final Map<String, ScriptingLibraryModel> myLibraries = new ConcurrentHashMap<>();

    @Override
    public Element getState() {
      return writeLibraries(myLibraries);
    }

    @Override
    public void loadState(Element state) {
      readLibraries(state, myLibraries, ScriptingLibraryModel.LibraryLevel.GLOBAL);
    }
  }

  public ScriptingLibraryModel[] getAllLibraries() {
    List<ScriptingLibraryModel> result = new ArrayList<>();
    result.addAll(JSPredefinedLibraryProvider.getAllPredefinedLibraries(myProject));
    result.addAll(globalLibraries().values());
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

  /**
   * In this stub the compact files, documentation URLs and framework flag are ignored and the
   * library is stored at once. The host's library manager keeps those files and URLs with the
   * library.
   */
  public ScriptingLibraryModel createLibrary(String name, VirtualFile[] sourceFiles, VirtualFile[] compactFiles, String[] docUrls,
                                             ScriptingLibraryModel.LibraryLevel level, boolean isFrameworkLibrary) {
    ScriptingLibraryModel model = new ScriptingLibraryModel(name, sourceFiles, level);
    if (level == ScriptingLibraryModel.LibraryLevel.GLOBAL) {
      globalLibraries().put(name, model);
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
    if (globalLibraries().remove(model.getName(), model)) {
      Library library = model::getName;
      for (LibraryTable.Listener listener : GLOBAL_LISTENERS) {
        listener.beforeLibraryRemoved(library);
        listener.afterLibraryRemoved(library);
      }
    }
    myProjectLibraries.remove(model.getName(), model);
  }

  /**
   * Empty in this stub. Libraries made or removed here take effect as soon as createLibrary or
   * removeLibrary runs. In the host, such changes wait on a modifiable model until this commit.
   */
  public void commitChanges() {
  }

  public ScriptingLibraryMappings getLibraryMappings() {
    return JSLibraryMappings.getInstance(myProject);
  }

  /**
   * In this stub the level is ignored: every table shares one static listener list, whichever
   * level or project asked for it. The host gives each level its own library table.
   */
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
