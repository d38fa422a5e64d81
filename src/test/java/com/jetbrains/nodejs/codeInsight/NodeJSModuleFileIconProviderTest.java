/*
 * Checks that a PSI file's icon depends on whether a Node.js core library is set up for the
 * project. Before coreLibrary is called, main.js has no icon. Afterwards, JavaScript and
 * TypeScript files get their separate node-module icons, while a JSON file still has none.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.psi.PsiManager;
import host.HostProject;
import host.Launcher;
import icons.NodeJSIcons;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.jetbrains.nodejs.codeInsight.JsTrees.coreLibrary;
import static com.jetbrains.nodejs.codeInsight.JsTrees.write;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** JavaScript and TypeScript files that the Node.js core library applies to show the node module icon. */
class NodeJSModuleFileIconProviderTest {
  @Test
  void nodeModuleIconForFilesOfTheCoreLibrary(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    PsiManager psiManager = PsiManager.getInstance(project);
    assertNull(psiManager.findFile(write(folder.resolve("app/main.js"), "1;")).getIcon(0));

    coreLibrary(project, folder.resolve("core"), "fs");
    // main.js is written again with different text, and the file is looked up anew, so the icon
    // reflects the state after the library was added.
    assertSame(NodeJSIcons.FileTypes.JavaScriptNodeModule, psiManager.findFile(write(folder.resolve("app/main.js"), "2;")).getIcon(0));
    assertSame(NodeJSIcons.FileTypes.TypeScriptNodeModule, psiManager.findFile(write(folder.resolve("app/lib.ts"), "1;")).getIcon(0));
    // JSON is neither JavaScript nor TypeScript, so the core library gives it no icon.
    assertNull(psiManager.findFile(write(folder.resolve("app/notes.json"), "{}")).getIcon(0));
  }
}
