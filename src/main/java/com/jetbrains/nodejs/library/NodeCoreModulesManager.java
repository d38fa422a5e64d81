/*
 * Per-project service that finds the JavaScript libraries whose framework descriptor names the
 * Node.js core modules framework, and answers questions about their files by module name. A static
 * set of names read from a bundled resource stands in when no such library is attached. Library
 * wrappers are built lazily inside read actions and cached in a volatile list, beside a per-file
 * cache of which wrappers apply to a requesting file. Listeners registered on first init call
 * dropCache when global libraries, library mappings or project roots change. The library and
 * mapping listeners are removed when the project closes.
 */
package com.jetbrains.nodejs.library;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.intellij.ProjectTopics;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.roots.ModuleRootAdapter;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.MappingsChangeListener;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreModulesManager {
  public static final String NODE_CORE_MODULE_FRAMEWORK_NAME = "Node.js Core Modules";
  /**
   * One entry per resource line with a trailing ".js" trimmed, so "fs.js" becomes "fs" while
   * "path" stays "path"; repeated lines collapse into one entry.
   */
  private static final ImmutableSet<String> CORE_MODULE_NAMES;

  static {
    try {
      CORE_MODULE_NAMES = readCoreModuleNames();
    } catch (IOException e) {
      // A static initializer cannot throw a checked exception, so the failure is wrapped and the
      // class fails to initialize.
      throw new RuntimeException("Can't initialize CORE_MODULE_NAMES", e);
    }
  }

  private static ImmutableSet<String> readCoreModuleNames() throws IOException {
    // The resource name is relative, so it is looked up in this class's own package.
    final InputStream stream = NodeCoreModulesManager.class.getResourceAsStream("core_modules_list.txt");
    final Reader reader = new InputStreamReader(stream, Charsets.UTF_8);
    try {
      List<String> list = CharStreams.readLines(reader);
      return ImmutableSet.copyOf(Iterables.transform(list, new Function<String, String>() {
        @Override
        public String apply(@Nullable String input) {
          return StringUtil.trimEnd(input, ".js");
        }
      }));
    } finally {
      // Closing the reader also closes the underlying stream.
      reader.close();
    }
  }

  private final Project myProject;
  /**
   * Flipped once by init so listeners are registered only once per instance.
   */
  private final AtomicBoolean myInitialized = new AtomicBoolean(false);
  /**
   * Null means not yet computed or dropped by dropCache; volatile so a list published by one
   * thread is seen by others.
   */
  private volatile ImmutableList<LibraryWrapper> myAllCoreModuleLibraryWrappers = null;
  /**
   * Keyed by the file asking for a module; getCoreLibrariesAssociatedWith trims it to about 100
   * entries before each insert.
   */
  private final ConcurrentMap<VirtualFile, List<LibraryWrapper>> myCoreLibrariesByRequester =
    new ConcurrentHashMap<VirtualFile, List<LibraryWrapper>>();

  public NodeCoreModulesManager(@NotNull Project project) {
    myProject = project;
    // Public methods call init again, but after this first call those calls do nothing.
    init();
  }

  @NotNull
  public static NodeCoreModulesManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeCoreModulesManager.class);
  }

  public static boolean isCoreModuleName(@NotNull String moduleName) {
    return CORE_MODULE_NAMES.contains(moduleName);
  }

  /**
   * Whether a core modules library applies to the file, so that it is run by Node.js.
   */
  public static boolean isAssociatedWithNodeCoreLibrary(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    // True only if at least one core modules library applies to the file through the library
    // mappings; a PsiFile without a virtual file gives false.
    return virtualFile != null && !getInstance(file.getProject()).getCoreLibrariesAssociatedWith(virtualFile).isEmpty();
  }

  public boolean isCoreModulesAttached() {
    init();
    List<LibraryWrapper> wrappers = getAllCoreModulesLibraryWrappers();
    return !wrappers.isEmpty();
  }

  public boolean isCoreModuleLibraryFile(@NotNull VirtualFile virtualFile) {
    init();
    List<LibraryWrapper> wrappers = getAllCoreModulesLibraryWrappers();
    for (LibraryWrapper wrapper : wrappers) {
      if (wrapper.containsFile(virtualFile)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The files of all core module libraries.
   */
  @NotNull
  public Collection<VirtualFile> getCoreModules() {
    init();
    List<VirtualFile> files = ContainerUtil.newArrayList();
    for (LibraryWrapper wrapper : getAllCoreModulesLibraryWrappers()) {
      files.addAll(wrapper.myFiles);
    }
    return files;
  }

  @NotNull
  public Collection<String> listCoreModuleNames() {
    init();
    List<LibraryWrapper> wrappers = getAllCoreModulesLibraryWrappers();
    if (wrappers.isEmpty()) {
      // With no core modules library attached, the bundled names are returned instead.
      return CORE_MODULE_NAMES;
    }
    // When several core libraries exist, only the first in getAllLibraries order supplies the
    // names.
    LibraryWrapper libraryWrapper = wrappers.iterator().next();
    return libraryWrapper.getFileNamesWithoutExtension();
  }

  public static boolean isCoreModulesLibrary(@NotNull ScriptingLibraryModel model) {
    final ScriptingFrameworkDescriptor descriptor = model.getFrameworkDescriptor();
    // Matching is by exact framework name; a model without a descriptor is never a core modules
    // library.
    return descriptor != null && NODE_CORE_MODULE_FRAMEWORK_NAME.equals(descriptor.getFrameworkName());
  }

  @Nullable
  public VirtualFile findCoreModuleFileByName(@NotNull String moduleName, @Nullable VirtualFile requester) {
    init();
    List<LibraryWrapper> applicableWrappers;
    // A null requester searches every core library; otherwise only those mapped as applicable to
    // the file. The first wrapper holding the name wins.
    if (requester == null) {
      applicableWrappers = getAllCoreModulesLibraryWrappers();
    } else {
      applicableWrappers = getCoreLibrariesAssociatedWith(requester);
    }
    for (LibraryWrapper wrapper : applicableWrappers) {
      VirtualFile file = wrapper.getFileByNameWithoutExtension(moduleName);
      if (file != null) {
        return file;
      }
    }
    return null;
  }

  private void init() {
    // compareAndSet lets exactly one caller run doInit even under concurrent calls; the other
    // callers return at once, possibly before doInit has finished.
    if (myInitialized.compareAndSet(false, true)) {
      doInit();
    }
  }

  private void doInit() {
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        // Only the global-level library table is watched for adds, renames and removals.
        final LibraryTable libraryTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
        final LibraryTable.Listener listener = new LibraryTable.Listener() {
          @Override
          public void afterLibraryAdded(Library newLibrary) {
            dropCache();
          }

          @Override
          public void afterLibraryRenamed(Library library) {
            dropCache();
          }

          @Override
          public void beforeLibraryRemoved(Library library) {
          }

          @Override
          public void afterLibraryRemoved(Library library) {
            dropCache();
          }
        };
        // The project serves as parent disposable, so the listener is also tied to the project's
        // lifetime.
        libraryTable.addListener(listener, myProject);

        final ScriptingLibraryMappings libraryMappings = libraryManager.getLibraryMappings();

        final MappingsChangeListener mappingsChangeListener = new MappingsChangeListener() {
          @Override
          public void onAssociated(@Nullable VirtualFile file, @NotNull String libName, boolean isPredefined) {
            dropCache();
          }

          @Override
          public void onDisassociated(@Nullable VirtualFile file, @NotNull String libName) {
            dropCache();
          }
        };
        libraryMappings.addMappingsChangeListener(mappingsChangeListener);

        // Connecting with the project as disposable ends both subscriptions when the project is
        // disposed.
        final MessageBusConnection conn = myProject.getMessageBus().connect(myProject);
        conn.subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootAdapter() {
          @Override
          public void rootsChanged(ModuleRootEvent event) {
            dropCache();
          }
        });
        conn.subscribe(ProjectManager.TOPIC, new ProjectManagerAdapter() {
          @Override
          public void projectClosed(Project project) {
            // The ProjectManager topic reports every project, so only this manager's own project
            // triggers removal.
            if (project == myProject) {
              libraryTable.removeListener(listener);
              libraryMappings.removeMappingsChangeListener(mappingsChangeListener);
            }
          }
        });
      }
    });
  }

  private void dropCache() {
    // Nothing is cleared while the shared list is still uncomputed since the last drop.
    if (myAllCoreModuleLibraryWrappers == null) {
      return;
    }
    myAllCoreModuleLibraryWrappers = null;
    myCoreLibrariesByRequester.clear();
  }

  @NotNull
  private List<LibraryWrapper> getCoreLibrariesAssociatedWith(@NotNull final VirtualFile requester) {
    // A cache hit is returned without entering a read action.
    List<LibraryWrapper> wrappers = myCoreLibrariesByRequester.get(requester);
    if (wrappers != null) {
      return wrappers;
    }

    Computable<List<LibraryWrapper>> task = new Computable<List<LibraryWrapper>>() {
      @Override
      public List<LibraryWrapper> compute() {
        List<LibraryWrapper> wrappers = getAllCoreModulesLibraryWrappers();
        final JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
        List<LibraryWrapper> applicableWrappers = ContainerUtil.newArrayListWithExpectedSize(wrappers.size());
        for (LibraryWrapper wrapper : wrappers) {
          // Applicability is decided by the mappings from the library's name and the requesting
          // file.
          if (libraryMappings.isLibraryApplicableForFile(wrapper.getLibraryModel().getName(), requester)) {
            applicableWrappers.add(wrapper);
          }
        }
        return applicableWrappers;
      }
    };
    // Library models and mappings are read inside a read action.
    wrappers = ApplicationManager.getApplication().runReadAction(task);
    // Trimming happens before the put, so with a limit of 100 a single thread leaves at most 101
    // entries: 100 after trimming plus the new one.
    restrictMapSize(myCoreLibrariesByRequester, 100);
    myCoreLibrariesByRequester.put(requester, wrappers);
    return wrappers;
  }

  private static <K, V> void restrictMapSize(@NotNull Map<K, V> map, int maxSize) {
    // The first key from iteration is removed, which for a concurrent hash map is an arbitrary
    // key, not the oldest. If another thread empties the map between the size check and next, the
    // exception is ignored and the loop checks the size again.
    while (map.size() > maxSize) {
      final Iterator<K> keySet = map.keySet().iterator();
      try {
        final K key = keySet.next();
        map.remove(key);
      } catch (NoSuchElementException ignored) {
      }
    }
  }

  @NotNull
  private ImmutableList<LibraryWrapper> getAllCoreModulesLibraryWrappers() {
    // The volatile field is read once so the null check and the return use the same list.
    ImmutableList<LibraryWrapper> wrappers = myAllCoreModuleLibraryWrappers;
    if (wrappers != null) {
      return wrappers;
    }

    Computable<List<LibraryWrapper>> task = new Computable<List<LibraryWrapper>>() {
      @Override
      public List<LibraryWrapper> compute() {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        final ScriptingLibraryModel[] libraryModels = libraryManager.getAllLibraries();
        final List<LibraryWrapper> wrappers = ContainerUtil.newArrayList();
        for (ScriptingLibraryModel model : libraryModels) {
          if (isCoreModulesLibrary(model)) {
            wrappers.add(new LibraryWrapper(model));
          }
        }
        return wrappers;
      }
    };
    // Two threads that both miss the cache may each compute a list; the later write replaces the
    // earlier.
    List<LibraryWrapper> libraries = ApplicationManager.getApplication().runReadAction(task);
    wrappers = ImmutableList.copyOf(libraries);
    myAllCoreModuleLibraryWrappers = wrappers;
    return wrappers;
  }

  /**
   * Snapshot of one core modules library: its expanded source files, indexed by file name without
   * extension.
   */
  private static class LibraryWrapper {
    private final ScriptingLibraryModel myLibraryModel;
    private final ImmutableMap<String, VirtualFile> myFileByNameMap;
    private final ImmutableList<String> myFileNamesWithoutExtension;
    private final ImmutableSet<VirtualFile> myFiles;

    private LibraryWrapper(@NotNull ScriptingLibraryModel libraryModel) {
      myLibraryModel = libraryModel;
      Map<String, VirtualFile> map = Maps.newHashMap();
      final Set<VirtualFile> sourceFiles = libraryModel.getExpandedSourceFiles();
      final List<String> names = Lists.newArrayListWithCapacity(sourceFiles.size());
      for (VirtualFile file : sourceFiles) {
        final String nameWithoutExtension = file.getNameWithoutExtension();
        names.add(nameWithoutExtension);
        // Files sharing a base name, such as two util.js files in different folders, leave the
        // last one iterated in the map, while the names list holds "util" twice.
        map.put(nameWithoutExtension, file);
      }
      myFileByNameMap = ImmutableMap.copyOf(map);
      myFileNamesWithoutExtension = ImmutableList.copyOf(names);
      myFiles = ImmutableSet.copyOf(sourceFiles);
    }

    @NotNull
    public ScriptingLibraryModel getLibraryModel() {
      return myLibraryModel;
    }

    @Nullable
    public VirtualFile getFileByNameWithoutExtension(@NotNull String fileNameWithoutExtension) {
      // Null when no source file has this base name.
      return myFileByNameMap.get(fileNameWithoutExtension);
    }

    public boolean containsFile(@NotNull VirtualFile file) {
      return myFiles.contains(file);
    }

    @NotNull
    public ImmutableList<String> getFileNamesWithoutExtension() {
      return myFileNamesWithoutExtension;
    }
  }
}
