/*
 * Supplies a predefined JavaScript library whose content is four stub scripts bundled as classpath
 * resources next to this class. The stub files are resolved once, lazily, and the same cached set
 * is handed out by both getPredefinedLibraries and getPredefinedLibraryFiles. Two static helpers
 * work on a project: one checks whether a PSI file has the library in scope, and the other maps
 * the library to the whole project inside a write action.
 */
package com.jetbrains.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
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
  public static final String LIBRARY_NAME = "Node.js Globals";

  /**
   * The lookup runs on the first getValue call and the result is reused afterwards, so any
   * resolution failure surfaces as an AssertionError from that first call.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> NODE_GLOBAL_STUB_FILES = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      return listNodeGlobalStubFiles();
    }
  };

  /**
   * Resolved relative to this class's package, so each name must sit beside
   * NodeGlobalsLibraryProvider in the built output; this order is also the iteration order of the
   * cached set.
   */
  private static final String[] FILE_NAMES = {
    "node-globals-stub.js",
    "node-buffer-stub.js",
    "node-console-stub.js",
    "node-timers-stub.js"
  };

  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries() {
    // Takes all four stubs, and the Node.js API page is passed along as the library's
    // documentation URL.
    Set<VirtualFile> libFiles = NODE_GLOBAL_STUB_FILES.getValue();
    ScriptingLibraryModel libraryModel = ScriptingLibraryModel.createPredefinedLibrary(LIBRARY_NAME,
                                                                                       VfsUtilCore.toVirtualFileArray(libFiles),
                                                                                       "http://nodejs.org/api", false);
    return new ScriptingLibraryModel[]{libraryModel};
  }

  @Override
  public Set<VirtualFile> getPredefinedLibraryFiles() {
    return NODE_GLOBAL_STUB_FILES.getValue();
  }

  @NotNull
  private static Set<VirtualFile> listNodeGlobalStubFiles() {
    final List<VirtualFile> files = ContainerUtil.newArrayListWithCapacity(FILE_NAMES.length);
    for (String name : FILE_NAMES) {
      URL url = NodeGlobalsLibraryProvider.class.getResource(name);
      if (url == null) {
        // A missing resource aborts the whole lookup instead of producing a library with only some
        // of the stubs.
        throw new AssertionError("Cannot find " + name + ", possibly the installation is broken.");
      }
      final VirtualFile file = VfsUtil.findFileByURL(url);
      if (file == null || !file.isValid()) {
        throw new AssertionError("Cannot find virtual file for " + name);
      }
      files.add(file);
    }
    // The immutable set keeps the FILE_NAMES order and drops duplicates, and callers sharing the
    // cached value cannot change it.
    return ImmutableSet.copyOf(files);
  }

  public static boolean isAssociatedWithNodeGlobalsLibrary(@NotNull PsiFile psiFile) {
    final Project project = psiFile.getProject();
    final VirtualFile virtualFile = psiFile.getVirtualFile();
    // A PSI file with no backing virtual file cannot be looked up in the mappings, so it is
    // reported as not associated.
    if (virtualFile == null) {
      return false;
    }
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    return mappings.isLibraryInScopeFor(virtualFile, LIBRARY_NAME);
  }

  public static void associateWithProject(@NotNull final Project project) {
    // Library mapping changes are made inside an application write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        final JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(project);
        final ScriptingLibraryModel libraryByName = jsLibraryManager.getLibraryByName(LIBRARY_NAME);
        // If no library is registered under LIBRARY_NAME, nothing is associated and nothing is
        // committed.
        if (libraryByName != null) {
          final ScriptingLibraryMappings libraryMappings = jsLibraryManager.getLibraryMappings();
          // a null file maps the library for the whole project
          libraryMappings.associate(null, LIBRARY_NAME, true);
          jsLibraryManager.commitChanges();
        }
      }
    });
  }
}
