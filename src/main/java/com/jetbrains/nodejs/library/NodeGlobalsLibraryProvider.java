/*
 * Offers a set of bundled JavaScript stub files to the IDE's JavaScript support as one predefined
 * library named by LIBRARY_NAME. The stub files are resolved from class resources once, lazily,
 * through NODE_GLOBAL_STUB_FILES, and getPredefinedLibraries and getPredefinedLibraryFiles both
 * read that cached set. Static helpers check whether a PSI file falls within the library's scope
 * and map the library project-wide inside a write action.
 */
package com.jetbrains.nodejs.library;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.net.URL;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NodeGlobalsLibraryProvider extends JSPredefinedLibraryProvider {
  public final static String LIBRARY_NAME = "Node.js Globals";

  private final static Logger LOG = Logger.getInstance(NodeGlobalsLibraryProvider.class);
  /**
   * compute runs once on the first getValue, so a stub that cannot be resolved then stays absent
   * for the rest of the session; copying into a set drops duplicate files.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> NODE_GLOBAL_STUB_FILES = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      return ImmutableSet.copyOf(listNodeGlobalStubFiles());
    }
  };

  /**
   * Each name is looked up by getResource relative to this class's package.
   */
  private final static String[] FILE_NAMES = new String[]{
    "node-globals-stub.js",
    "node-buffer-stub.js",
    "node-console-stub.js",
    "node-timers-stub.js"
  };

  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries() {
    Set<VirtualFile> libFiles = NODE_GLOBAL_STUB_FILES.getValue();
    // Builds a single library model from the cached stubs; the file array is empty if every lookup
    // failed.
    ScriptingLibraryModel libraryModel = ScriptingLibraryModel.createPredefinedLibrary(
      LIBRARY_NAME, VfsUtilCore.toVirtualFileArray(libFiles), "http://nodejs.org/api", false);
    return new ScriptingLibraryModel[]{
      libraryModel
    };
  }

  @Override
  public Set<VirtualFile> getPredefinedLibraryFiles() {
    return NODE_GLOBAL_STUB_FILES.getValue();
  }

  @NotNull
  public static List<VirtualFile> listNodeGlobalStubFiles() {
    List<VirtualFile> files = ContainerUtil.newArrayListWithCapacity(FILE_NAMES.length);
    // Each name goes resource URL, then VirtualFile; failure at either step logs an error and
    // skips that name, so if only the console stub is missing the result holds three files.
    for (String fileName : FILE_NAMES) {
      URL url = NodeGlobalsLibraryProvider.class.getResource(fileName);
      if (url == null) {
        LOG.error("NodeJS plugin installation is possibly broken. Cannot find " + fileName);
        continue;
      }
      VirtualFile file = VfsUtil.findFileByURL(url);
      // A file the virtual file system cannot map, or one no longer valid, is left out.
      if (file == null || !file.isValid()) {
        LOG.error("NodeJS plugin installation is possibly broken. Cannot find virtual file for " + fileName + ", url: " + url.toExternalForm());
        continue;
      }
      files.add(file);
    }
    return ImmutableList.copyOf(files);
  }

  public static boolean isAssociatedWithNodeGlobalsLibrary(@NotNull PsiFile psiFile) {
    final Project project = psiFile.getProject();
    final VirtualFile virtualFile = psiFile.getVirtualFile();

    // A PSI file with no backing virtual file is reported as not associated.
    if (virtualFile == null) return false;

    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);

    // The check is by library name, so it depends on LIBRARY_NAME matching the name given to the
    // model in getPredefinedLibraries.
    return mappings.isLibraryInScopeFor(virtualFile, NodeGlobalsLibraryProvider.LIBRARY_NAME);
  }

  public static void associateWithProject(@NotNull final Project project) {
    // Changing library mappings is done inside a write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(project);

        ScriptingLibraryModel library = jsLibraryManager.getLibraryByName(LIBRARY_NAME);

        // If no library is registered under LIBRARY_NAME for this project, nothing changes.
        if (library != null) {
          ScriptingLibraryMappings libraryMappings = jsLibraryManager.getLibraryMappings();

          // Passing null as the file key applies the mapping at project level rather than to a
          // single file or directory.
          libraryMappings.associate(null, NodeGlobalsLibraryProvider.LIBRARY_NAME, true);

          // Applies the pending mapping change made through the manager.
          jsLibraryManager.commitChanges();
        }
      }
    });
  }
}
