/*
 * Publishes a JavaScript file bundled next to this class on the class path as a predefined library
 * called "Node.js Globals", and can map that library onto a project. getPredefinedLibraries builds
 * one library model from getPredefinedLibraryFiles, which in turn relies on
 * getNodeGlobalsVirtualFile. That method resolves the resource once and caches it in a static
 * field shared by every instance. associateWithProject is a separate static entry point that maps
 * the library by name inside a write action.
 */
package com.jetbrains.nodejs.library;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeGlobalsLibraryProvider extends JSPredefinedLibraryProvider {
  private static final String FILE_NAME = "node_globals.js";
  public static final String LIBRARY_NAME = "Node.js Globals";
  /**
   * Lazily filled cache, volatile so a value written by one thread is seen by others; it stays
   * null until a lookup succeeds, so a failed lookup is retried on the next call.
   */
  private static volatile VirtualFile NODE_GLOBALS_VIRTUAL_FILE;

  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries() {
    // When the file could not be found the set is empty and the library model is created with no
    // files.
    Set<VirtualFile> libFiles = getPredefinedLibraryFiles();
    ScriptingLibraryModel libraryModel =
      ScriptingLibraryModel.createPredefinedLibrary(LIBRARY_NAME, VfsUtilCore.toVirtualFileArray(libFiles), "http://nodejs.org/api", false);

    return new ScriptingLibraryModel[]{libraryModel};
  }

  @Override
  public Set<VirtualFile> getPredefinedLibraryFiles() {
    final VirtualFile virtualFile = getNodeGlobalsVirtualFile();
    // The lookup can yield null when the virtual file system has no file for the resource URL;
    // that case gives an empty set, not a set holding null.
    if (virtualFile != null) return Collections.singleton(virtualFile);
    return Collections.emptySet();
  }

  @Nullable
  public static VirtualFile getNodeGlobalsVirtualFile() {
    // The volatile field is read once into a local so the null check and the return see the same
    // value; two racing threads may both resolve it, and the last write stays.
    VirtualFile vf = NODE_GLOBALS_VIRTUAL_FILE;
    if (vf == null) {
      URL libFileUrl = NodeGlobalsLibraryProvider.class.getResource(FILE_NAME);
      if (libFileUrl == null) {
        // A missing resource is treated as a broken installation and throws, so a null result from
        // this method only means the URL lookup failed.
        throw new AssertionError("Can not find " + FILE_NAME + ", the installation is possibly broken.");
      }
      vf = VfsUtil.findFileByURL(libFileUrl);
      NODE_GLOBALS_VIRTUAL_FILE = vf;
    }
    return vf;
  }

  public static void associateWithProject(@NotNull final Project project) {
    // Library settings are changed under a write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(project);

        ScriptingLibraryModel libraryModel = jsLibraryManager.getLibraryByName(LIBRARY_NAME);
        // If no library is registered under this name, nothing is mapped or committed.
        if (libraryModel != null) {
          ScriptingLibraryMappings libraryMappings = jsLibraryManager.getLibraryMappings();
          // The file argument is null here, whereas NodeDependenciesManager maps to specific
          // content roots and passes false for the last flag.
          libraryMappings.associate(null, LIBRARY_NAME, true);
          jsLibraryManager.commitChanges();
        }
      }
    });
  }
}
