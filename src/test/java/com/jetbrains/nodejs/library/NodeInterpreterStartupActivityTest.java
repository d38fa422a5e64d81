/*
 * Leaves in one project a global core library that has no sources but is associated with the
 * project and carries the core framework descriptor. The test then disposes that project and opens
 * the folder again. The startup activity must configure the library for the interpreter's version
 * in that project, and opening a sibling folder must not. The global library is removed in
 * finally, so it does not outlast the test.
 */
package com.jetbrains.nodejs.library;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static com.jetbrains.nodejs.UiDriver.shell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** On opening a project whose core library has lost its sources, the core library is configured again for the interpreter. */
class NodeInterpreterStartupActivityTest {
  @Test
  void coreLibraryWithoutSourcesIsConfiguredAgain(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    // The library is named for the given version, which is not the interpreter's; the reconfigured
    // one uses the version that node reports.
    ScriptingLibraryModel library = coreLibraryWithoutSources(project, "95.0.0");
    // Disposing and opening again runs the startup activities on the stored state.
    project.dispose();
    try {
      String output = captureOut(() -> Launcher.openProject(folder));
      // node -v prints a leading "v", which substring(1) drops before the version is put back
      // after "v" in the expected text.
      assertTrue(output.contains("configuring the Node.js v" + shell("node -v").substring(1) + " core library"), output);

      // The sibling "<name>-other" folder sees the same global library but has no association with
      // it, so nothing is configured there.
      String other = captureOut(() -> Launcher.openProject(folder.resolve("..").resolve(folder.getFileName() + "-other")));
      assertFalse(other.contains("configuring"), library + " is used only in " + folder + ": " + other);
    }
    finally {
      JSLibraryManager.getInstance(project).removeLibrary(library);
    }
  }

  /** The core library as the core sources dialog leaves it, used in the project, but with its sources gone. */
  private static ScriptingLibraryModel coreLibraryWithoutSources(HostProject project, String version) {
    JSLibraryManager manager = JSLibraryManager.getInstance(project);
    // Empty source and document arrays stand for a library whose sources are gone. The GLOBAL
    // level lets every project see the library.
    ScriptingLibraryModel library = manager.createLibrary(NodeSettingsUtil.getCoreLibraryName(version), VirtualFile.EMPTY_ARRAY,
                                                          VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY,
                                                          ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
    library.setFrameworkDescriptor(new ScriptingFrameworkDescriptor(NodeCoreModulesManager.NODE_CORE_MODULE_FRAMEWORK_NAME, version));
    JSLibraryMappings.getInstance(project).associateWithProject(library.getName());
    return library;
  }
}
