/*
 * Two scenarios run the NodeRequireContents inspection on a parsed main.js. In the first,
 * installed packages are missing from package.json. In the second, a package is not installed, and
 * a fake npm registry serves it. Fixes are applied on the event dispatch thread through onEdt, and
 * the results are read back from disk. The inspection then runs again to show that no problems
 * remain.
 */
package com.jetbrains.nodejs.codeInsight;

import com.google.gson.JsonParser;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.nodejs.codeInsight.require.PackageJsonDocumentDependencies;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.jetbrains.nodejs.UiDriver.onEdt;
import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A required package that package.json doesn't list, or that isn't installed, is reported; the fixes record it in package.json or install it with npm. */
class NodeRequireContentsInspectionTest {
  @Test
  void installedPackageMissingFromPackageJsonIsRecordedThere(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    coreLibrary(project, folder.resolve("core"), "fs");
    Path packageJson = folder.resolve("app/package.json");
    write(packageJson, "{\"name\": \"app\", \"dependencies\": {\"listed\": \"^1.0.0\"}}");
    // Each package folder holds only index.js; the three packages count as installed even though
    // none has a package.json.
    for (String name : List.of("listed", "runtime", "tool")) {
      write(folder.resolve("app/node_modules/" + name + "/index.js"), "module.exports = 1;");
    }
    PsiFile file = parsed(project, write(folder.resolve("app/main.js"), """
      var fs = require('fs');
      var util = require('./util');
      var listed = require('listed');
      var runtime = require('runtime');
      var tool = require('tool');
      """), var("fs", require("'fs'")), var("util", require("'./util'")), var("listed", require("'listed'")),
                          var("runtime", require("'runtime'")), var("tool", require("'tool'")));

    List<ProblemDescriptor> problems = inspect("NodeRequireContents", file);
    // fs is a core module, ./util is a relative path, and listed is in dependencies. Only runtime
    // and tool, installed but not listed, are reported. The missing util file raises no problem
    // here.
    assertEquals("[Module is not listed in package.json dependencies at 'runtime', Module is not listed in package.json dependencies at 'tool']",
                 problems.toString());
    assertEquals(List.of("Add 'runtime' to dependencies in package.json", "Add 'runtime' to devDependencies in package.json"), fixTexts(problems.get(0)));

    onEdt(() -> {
      // Index 0 adds to dependencies and index 1 to devDependencies, matching the order of the fix
      // texts. runtime goes to the first and tool to the second.
      problems.get(0).getFixes()[0].applyFix(project, problems.get(0));
      problems.get(1).getFixes()[1].applyFix(project, problems.get(1));
      FileDocumentManager.getInstance().saveAllDocuments();
      return null;
    });
    // The fixes write the version "latest", create the devDependencies object when it is absent,
    // and lay out the file with two-space indentation.
    assertEquals("""
                   {
                     "name": "app",
                     "dependencies": {
                       "listed": "^1.0.0",
                       "runtime": "latest"
                     },
                     "devDependencies": {
                       "tool": "latest"
                     }
                   }
                   """, Files.readString(packageJson));
    assertEquals(List.of(), inspect("NodeRequireContents", file));
  }

  @Test
  void packageThatIsNotInstalledIsInstalledWithNpm(@TempDir Path folder) throws Exception {
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      // Two versions are published so that the assertions below can show that the higher one,
      // 1.2.0, was installed.
      registry.publish("wanted-pkg", List.of("1.0.0", "1.2.0"), folder.resolve("packs"), "", Map.of("index.js", "module.exports = 42;"));
      HostProject project = Launcher.openProject(folder.resolve("app"));
      coreLibrary(project, folder.resolve("core"), "fs");
      Path packageJson = folder.resolve("app/package.json");
      write(packageJson, "{\"name\": \"app\", \"version\": \"1.0.0\"}");
      PsiFile file = parsed(project, write(folder.resolve("app/main.js"), "var w = require('wanted-pkg');\n"), var("w", require("'wanted-pkg'")));

      List<ProblemDescriptor> problems = inspect("NodeRequireContents", file);
      assertEquals("[Module is not installed at 'wanted-pkg']", problems.toString());
      assertEquals(List.of("Install 'wanted-pkg' and add it to dependencies in package.json", "Install 'wanted-pkg' and add it to devDependencies in package.json",
                           "Install 'wanted-pkg'", "Run 'npm install'"), fixTexts(problems.get(0)));

      onEdt(() -> {
        // The first fix installs the package and adds it to dependencies.
        problems.get(0).getFixes()[0].applyFix(project, problems.get(0));
        return null;
      });
      // The install goes on in the background. The loop polls every 100 ms for at most 600 rounds,
      // about a minute, until the package is no longer marked as being installed.
      for (int i = 0; i < 600 && PackageJsonDocumentDependencies.getInstance().isBeingInstalled("wanted-pkg"); i++) {
        Thread.sleep(100);
      }
      assertTrue(Files.readString(folder.resolve("app/node_modules/wanted-pkg/package.json")).contains("\"version\":\"1.2.0\""));
      // Unlike the fixes for already installed packages, this one records a caret range on the
      // installed version, ^1.2.0, rather than "latest".
      assertEquals("^1.2.0", JsonParser.parseString(Files.readString(packageJson)).getAsJsonObject().getAsJsonObject("dependencies").get("wanted-pkg").getAsString());
      assertEquals(List.of(), inspect("NodeRequireContents", file));
    }
  }
}
