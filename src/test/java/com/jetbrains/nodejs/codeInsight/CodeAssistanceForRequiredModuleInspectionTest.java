/*
 * Checks the inspection for require() of Node.js core modules when no core sources are set up. A
 * main.js requiring fs and x is given a hand-built tree, and the global core libraries are
 * removed. The inspection must report only fs, with a fix that opens one dialog naming the
 * installed node version. After a project library for fs is set up, it reports nothing.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiFile;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.onEdt;
import static com.jetbrains.nodejs.UiDriver.shell;
import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A require() of a core module while no core module sources are set up is reported, with a fix that sets them up. */
class CodeAssistanceForRequiredModuleInspectionTest {
  @Test
  void unresolvedCoreModuleWithoutSourcesIsReportedWithConfigureFix(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    // Removes core module libraries left by earlier projects, so the host looks as if none were
    // ever set up.
    noGlobalCoreLibraries(project);
    // The tree is built from two var statements that must spell the file's text exactly; only 'fs'
    // is a core module, so 'x' is not reported.
    PsiFile file = parsed(project, write(folder.resolve("app/main.js"), "var fs = require('fs');\nvar x = require('x');\n"),
                          var("fs", require("'fs'")), var("x", require("'x'")));

    List<ProblemDescriptor> problems = inspect("CodeAssistanceForRequiredModule", file);
    // Comparing the whole list's text shows there is exactly one problem, reported at 'fs'.
    assertEquals("[Node.js core module sources are not configured at 'fs']", problems.toString());
    ConfigureNodeCoreLibraryFix fix = assertInstanceOf(ConfigureNodeCoreLibraryFix.class, problems.get(0).getFixes()[0]);

    List<String> dialogs = new ArrayList<>();
    // Each dialog is recorded by its title and cancelled, so applying the fix changes nothing
    // beyond showing it.
    DialogWrapper.setHeadlessUser(dialog -> {
      dialogs.add(dialog.getTitle());
      dialog.doCancelAction();
    });
    try {
      onEdt(() -> {
        fix.applyFix(project, problems.get(0));
        return null;
      });
    }
    finally {
      DialogWrapper.setHeadlessUser(null);
    }
    assertEquals(1, dialogs.size());
    // The title must contain the local node version without its leading "v": "v20.0.0" gives
    // "20.0.0".
    assertTrue(dialogs.get(0).contains(shell("node -v").substring(1)), dialogs.toString());

    // With a core library that holds fs.js and is used project-wide, the same file gives no
    // problems.
    coreLibrary(project, folder.resolve("core"), "fs");
    assertEquals(List.of(), inspect("CodeAssistanceForRequiredModule", file));
  }
}
