/*
 * Reads the predefined library by its provider's name and compares its source files by name with
 * the four stubs. Then it shows that a new file falls in the library's scope only after
 * associateWithProject.
 */
package com.jetbrains.nodejs.library;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The predefined "Node.js Globals" library holds the bundled stubs and can be associated with the project. */
class NodeGlobalsLibraryProviderTest {
  @Test
  void globalsLibraryIsPredefinedAndAssociatedWithProject(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    ScriptingLibraryModel library = JSLibraryManager.getInstance(project).getLibraryByName(NodeGlobalsLibraryProvider.LIBRARY_NAME);
    Set<String> names = library.getSourceFiles().stream().map(VirtualFile::getName).collect(Collectors.toSet());
    // The file names are compared as a set, so their order does not matter, but an extra or
    // missing stub fails.
    assertEquals(Set.of("node-globals-stub.js", "node-buffer-stub.js", "node-console-stub.js", "node-timers-stub.js"), names);

    // The file is written first so the virtual file system can find it for the scope checks.
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("app.js"), "console.log(1)"));
    assertFalse(JSLibraryMappings.getInstance(project).isLibraryInScopeFor(file, NodeGlobalsLibraryProvider.LIBRARY_NAME));
    NodeGlobalsLibraryProvider.associateWithProject(project);
    assertTrue(JSLibraryMappings.getInstance(project).isLibraryInScopeFor(file, NodeGlobalsLibraryProvider.LIBRARY_NAME));
  }
}
