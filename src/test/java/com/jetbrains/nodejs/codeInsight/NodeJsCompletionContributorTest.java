/*
 * Finds the completion contributor that the plugin descriptor registers for JavaScript and creates
 * it from its class name. It is then run on a hand-made basic completion request, and the elements
 * collected in a CompletionResultSet are compared. The first request is inside the import string;
 * the second is outside it.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiFile;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Completion after 'package/' in an import offers the sub-paths of the package's "exports" that lead to JavaScript or TypeScript. */
class NodeJsCompletionContributorTest {
  @Test
  void importOffersExportedSubPaths(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("app"));
    write(folder.resolve("app/node_modules/pkg/package.json"), """
      {"name": "pkg", "exports": {".": "./index.js", "./utils": "./lib/utils.js", "./styles.css": "./styles.css",
       "./features/*": "./features/*", "./typed": {"types": "./typed.d.ts", "default": "./typed.cjs"}}}""");
    PsiFile file = parsed(project, write(folder.resolve("app/src/main.mjs"), "import x from 'pkg/';\n"), importFrom("x", "'pkg/'"));

    CompletionContributor contributor = PluginDescriptor.newInstance(
      PluginDescriptor.getInstance().find("com.intellij.completion.contributor", "language", "JavaScript").className(), null);
    CompletionResultSet result = new CompletionResultSet();
    // The offset of "import x from 'pk" puts the position inside the string, just after pk.
    contributor.fillCompletionVariants(new CompletionParameters(file.findElementAt("import x from 'pk".length()), CompletionType.BASIC), result);
    assertEquals(List.of("pkg/utils", "pkg/features/", "pkg/typed"), result.getElements().stream().map(LookupElement::getLookupString).toList());

    CompletionResultSet elsewhere = new CompletionResultSet();
    // Offset 1 lies in the import keyword, not in a module string, so nothing is offered.
    contributor.fillCompletionVariants(new CompletionParameters(file.findElementAt(1), CompletionType.BASIC), elsewhere);
    assertEquals(List.of(), elsewhere.getElements());
  }
}
