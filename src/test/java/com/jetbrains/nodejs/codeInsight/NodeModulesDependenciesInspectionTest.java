/*
 * Sets up Node.js core sources from a local folder through SetupNodeCoreSourcesDialog. The dialog
 * is driven on the event dispatch thread with onEdt and findVisible. The project is then disposed
 * and reopened so the saved state is loaded. The NodeModulesDependencies inspection runs on a file
 * that uses lodash, fs and other without require. Two of its fixes are applied, and the file on
 * disk is compared.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBRadioButton;
import com.jetbrains.nodejs.settings.coreModules.SetupNodeCoreSourcesDialog;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JTextField;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.findVisible;
import static com.jetbrains.nodejs.UiDriver.onEdt;
import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** A core module or a package of the project used without require() is reported, with fixes that insert the require or the import. */
class NodeModulesDependenciesInspectionTest {
  @Test
  void moduleUsedWithoutRequireGetsImportFixes(@TempDir Path folder) throws Exception {
    HostProject configured = Launcher.openProject(folder.resolve("app"));
    write(folder.resolve("app/package.json"), "{\"name\": \"app\"}");
    write(folder.resolve("app/node_modules/lodash/index.js"), "module.exports = {};");
    // the core sources set up with the Configure... dialog from a source folder; no download is checked beyond this machine
    System.setProperty("nodejs.dist.url", "http://127.0.0.1:1/dist");
    // The source folder's lib/fs.js is what makes fs a known core module after setup.
    write(folder.resolve("core/lib/fs.js"), "exports.x = 1;\n");
    onEdt(() -> {
      SetupNodeCoreSourcesDialog dialog = new SetupNodeCoreSourcesDialog(configured, "93.0.0", "node", null);
      // The Directory radio button and the only editable text field are found by their text and
      // editability, not by field names; the default button confirms the dialog.
      findVisible(dialog.getContentPanel(), JBRadioButton.class, b -> b.getText().equals("Directory")).doClick();
      findVisible(dialog.getContentPanel(), JTextField.class, JTextField::isEditable).setText(folder.resolve("core").toString());
      dialog.clickDefaultButton();
      return null;
    });
    // the next start has the libraries and their mappings from the saved state
    configured.dispose();
    HostProject project = Launcher.openProject(folder.resolve("app"));
    Path main = folder.resolve("app/lib/main.js");
    PsiFile file = parsed(project, write(main, "print(lodash, fs, other);\n"),
                          statement(call(ref("print"), ref("lodash"), ref("fs"), ref("other"))));

    List<ProblemDescriptor> problems = inspect("NodeModulesDependencies", file);
    // Only lodash, a package in app/node_modules, and fs, from the configured core sources, are
    // reported; other matches neither and gets no problem.
    assertEquals("[require() call is missing at 'lodash', require() call is missing at 'fs']", problems.toString());
    assertEquals(List.of("Insert 'import lodash from 'lodash';'", "Insert 'var lodash = require('lodash');'"), fixTexts(problems.get(0)));
    assertEquals(List.of("Insert 'import fs from 'fs';'", "Insert 'var fs = require('fs');'"), fixTexts(problems.get(1)));

    onEdt(() -> {
      // lodash takes its require fix (index 1) and fs its import fix (index 0). Saving all
      // documents writes the edits to disk so that Files.readString sees them.
      problems.get(0).getFixes()[1].applyFix(project, problems.get(0));
      problems.get(1).getFixes()[0].applyFix(project, problems.get(1));
      FileDocumentManager.getInstance().saveAllDocuments();
      return null;
    });
    // Both inserted lines end up above the existing code, with the import placed before the
    // require.
    assertEquals("import fs from 'fs';\nvar lodash = require('lodash');\nprint(lodash, fs, other);\n", Files.readString(main));
  }
}
