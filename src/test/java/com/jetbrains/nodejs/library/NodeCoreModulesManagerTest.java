/*
 * Checks the static core module name lookup against the names that the machine's node reports, and
 * checks that a project's manager lists some names.
 */
package com.jetbrains.nodejs.library;

import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.jetbrains.nodejs.UiDriver.shell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Core module names come from the bundled list, which matches the machine's node. */
class NodeCoreModulesManagerTest {
  @Test
  void bundledCoreModuleNames(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    assertTrue(NodeCoreModulesManager.isCoreModuleName("fs"));
    // Node prints its last built-in name made only of lowercase letters, which skips names with
    // underscores or slashes. The bundled list must know it.
    assertTrue(NodeCoreModulesManager.isCoreModuleName(shell("node -p \"require('module').builtinModules.filter(n => /^[a-z]+$/.test(n)).pop()\"")));
    assertFalse(NodeCoreModulesManager.isCoreModuleName("express"));
    assertFalse(NodeCoreModulesManager.getInstance(project).listCoreModuleNames().isEmpty());
  }
}
