/*
 * Each test opens a project in a temporary folder, writes files through JsTrees.write and parses
 * main.js through parsed. The tests then take the module reference of each require() string with
 * lastReferences and check it by resolving it, listing its variants or renaming its target.
 * lastReferences depends on every statement having the shape var name = call.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The strings of require() calls refer to core modules, packages and files, offer the modules in reach and follow renames. */
class NodeJSReferenceContributorTest {
  @Test
  void requireStringsResolveToCoreModulesPathsAndPackages(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    coreLibrary(project, folder.resolve("core"), "fs");
    VirtualFile util = write(folder.resolve("app/lib/util.js"), "exports.x = 1;");
    VirtualFile widgets = write(folder.resolve("app/lib/widgets/index.js"), "exports.y = 1;");
    write(folder.resolve("app/node_modules/pkg/package.json"), "{\"name\": \"pkg\", \"main\": \"dist/pkg.js\"}");
    VirtualFile pkg = write(folder.resolve("app/node_modules/pkg/dist/pkg.js"), "module.exports = 1;");
    PsiFile file = parsed(project, write(folder.resolve("app/main.js"), """
      var fs = require('fs');
      var util = require('./lib/util');
      var widgets = require('./lib/widgets/');
      var pkg = require('pkg');
      var missing = require('missing');
      """), var("fs", require("'fs'")), var("util", require("'./lib/util'")), var("widgets", require("'./lib/widgets/'")),
                          var("pkg", require("'pkg'")), var("missing", require("'missing'")));
    List<PsiReference> references = lastReferences(file);

    // The last reference of './lib/widgets/' lies after the trailing slash, so its text is empty,
    // yet it still resolves to the folder's index.js.
    assertEquals(List.of("fs", "util", "", "pkg", "missing"), references.stream().map(PsiReference::getCanonicalText).toList());
    assertEquals(folder.resolve("core/fs.js").toString(), path(references.get(0).resolve()));
    assertEquals(util.getPath(), path(references.get(1).resolve()));
    assertEquals(widgets.getPath(), path(references.get(2).resolve()));
    // pkg resolves through the "main" field of its package.json to dist/pkg.js, since the package
    // has no index.js.
    assertEquals(pkg.getPath(), path(references.get(3).resolve()));
    // No core module, package or file is named missing, so the reference resolves to null rather
    // than throwing.
    assertNull(references.get(4).resolve());
  }

  @Test
  void moduleNamesOfferCoreModulesAndPackagesInReach(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    // Global core libraries are cleared, so the expected variants hold only the two core modules
    // set up on the next line.
    noGlobalCoreLibraries(project);
    coreLibrary(project, folder.resolve("core"), "fs", "http");
    write(folder.resolve("app/node_modules/outer/index.js"), "");
    write(folder.resolve("app/node_modules/@scope/inner/index.js"), "");
    write(folder.resolve("app/lib/node_modules/near/index.js"), "");
    PsiFile file = parsed(project, write(folder.resolve("app/lib/main.js"), "var x = require('x');\n"), var("x", require("'x'")));

    NonFileModulePsiReference reference = assertInstanceOf(NonFileModulePsiReference.class, lastReferences(file).get(0));
    String variants = Arrays.stream(reference.getVariants()).map(variant -> {
      LookupElementPresentation presentation = new LookupElementPresentation();
      ((LookupElement)variant).renderElement(presentation);
      return presentation.getItemText() + " (" + presentation.getTypeText() + ")";
    }).collect(Collectors.joining(", "));
    // Variants come sorted by name. The type text of a package is its folder relative to the
    // folder of main.js, which is app/lib. Packages in app/node_modules therefore read
    // ../node_modules/..., the nearer app/lib/node_modules one reads node_modules/near, and a
    // scoped package keeps its @scope/ prefix.
    assertEquals("@scope/inner (../node_modules/@scope/inner), fs (Node.js core module), http (Node.js core module), "
                 + "near (node_modules/near), outer (../node_modules/outer)", variants);
  }

  @Test
  void renamedFileKeepsTheRequireWithoutExtension(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    write(folder.resolve("app/util.js"), "");
    write(folder.resolve("app/lib/util.js"), "");
    PsiFile file = parsed(project, write(folder.resolve("app/main.js"), "var a = require('./util');\nvar b = require('./util.js');\nvar c = require('./lib/util');\n"),
                          var("a", require("'./util'")), var("b", require("'./util.js'")), var("c", require("'./lib/util'")));

    for (PsiReference reference : lastReferences(file)) {
      // Every reference gets the same new name, helper.js. The expected text shows that the
      // extension is dropped where the require had none and kept where it had one, and that the
      // ./lib/ prefix stays.
      reference.handleElementRename("helper.js");
    }
    assertEquals("var a = require('./helper');\nvar b = require('./helper.js');\nvar c = require('./lib/helper');\n", file.getText());
  }

  /** The last reference of each require() string: the one to the module. */
  private static List<PsiReference> lastReferences(PsiFile file) {
    // Statements whose first child is null map to null, which the instanceof filter then removes.
    // Otherwise the indices take the second child of the statement and its third child, which is
    // the initializer in var name = call; anything that is not a call is filtered out.
    return Arrays.stream(file.getChildren()).map(statement -> statement.getFirstChild() == null ? null : statement.getChildren()[1].getChildren()[2])
      .filter(JSCallExpression.class::isInstance)
      .map(call -> {
        PsiElement literal = ((JSCallExpression)call).getArguments()[0];
        PsiReference[] references = literal.getReferences();
        // A path string can carry several references, one per segment of './lib/util'. The last
        // one points at the module itself.
        return references[references.length - 1];
      }).toList();
  }

  private static String path(PsiElement element) {
    // The cast holds only for results that are files or folders; callers pass only resolved module
    // targets.
    return ((PsiFileSystemItem)element).getVirtualFile().getPath();
  }
}
