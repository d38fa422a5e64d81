package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.nodejs.library.NodeGlobalsLibraryProvider;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.onEdt;
import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** F4: a core module or a package of the project used without require() is reported, with fixes that insert the require or the import. */
class NodeModulesDependenciesInspectionTest {
  @Test
  void moduleUsedWithoutRequireGetsImportFixes(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    write(folder.resolve("app/package.json"), "{\"name\": \"app\"}");
    write(folder.resolve("app/node_modules/lodash/index.js"), "module.exports = {};");
    coreLibrary(project, folder.resolve("core"), "fs");
    NodeGlobalsLibraryProvider.associateWithProject(project);
    Path main = folder.resolve("app/lib/main.js");
    PsiFile file = parsed(project, write(main, "print(lodash, fs, other);\n"),
                          statement(call(ref("print"), ref("lodash"), ref("fs"), ref("other"))));

    List<ProblemDescriptor> problems = inspect("NodeModulesDependencies", file);
    assertEquals("[require() call is missing at 'lodash', require() call is missing at 'fs']", problems.toString());
    assertEquals(List.of("Insert 'import lodash from 'lodash';'", "Insert 'var lodash = require('lodash');'"), fixTexts(problems.get(0)));
    assertEquals(List.of("Insert 'import fs from 'fs';'", "Insert 'var fs = require('fs');'"), fixTexts(problems.get(1)));

    onEdt(() -> {
      problems.get(0).getFixes()[1].applyFix(project, problems.get(0));
      problems.get(1).getFixes()[0].applyFix(project, problems.get(1));
      FileDocumentManager.getInstance().saveAllDocuments();
      return null;
    });
    assertEquals("import fs from 'fs';\nvar lodash = require('lodash');\nprint(lodash, fs, other);\n", Files.readString(main));
  }
}
