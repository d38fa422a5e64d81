/*
 * Writes three JavaScript files whose requires form the cycle a -> b -> c -> a, gives the project
 * a parsed tree for each, and adds exported symbols to JavaScriptIndex. The first registered
 * diagram provider then builds a model from file a, and the test checks its nodes, edges, per-file
 * items and a tooltip. The trees passed to JsTrees.parsed mirror each file's text statement by
 * statement, including the qualified loader.require call and the require nested inside wrap.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.jetbrains.nodejs.codeInsight.JsTrees.call;
import static com.jetbrains.nodejs.codeInsight.JsTrees.parsed;
import static com.jetbrains.nodejs.codeInsight.JsTrees.ref;
import static com.jetbrains.nodejs.codeInsight.JsTrees.require;
import static com.jetbrains.nodejs.codeInsight.JsTrees.statement;
import static com.jetbrains.nodejs.codeInsight.JsTrees.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSModulesUmlProviderTest {
  @TempDir
  Path dir;

  @Test
  void theDiagramShowsTheRequiredFilesTheirRequiresAndExportedSymbols() throws IOException {
    Project project = Launcher.openProject(dir);
    // File a reaches c only through loader.require, so a's sole dependency is b.
    JSFile a = file(project, "a.js", "require('./b');\nloader.require('./c');\n");
    JSFile b = file(project, "b.js", "require('./c');\nrequire('fs');\n");
    JSFile c = file(project, "c.js", "wrap(require('./a'));\n");
    // loader.require is modeled as a call on the qualified reference loader.require with a string
    // literal argument, unlike the plain require helper.
    parsed(project, a.getVirtualFile(), statement(require("'./b'")), statement(call(ref(ref("loader"), "require"), new JSLiteralExpression("'./c'"))));
    parsed(project, b.getVirtualFile(), statement(require("'./c'")), statement(require("'fs'")));
    parsed(project, c.getVirtualFile(), statement(call(ref("wrap"), require("'./a'"))));
    JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    // Of a's three symbols only run is expected back: the public 'exports' and the private helper
    // are both left out.
    index.addSymbol(new JSNamedElementProxy(a, new JSNamedElementIndexItem("run", AccessType.PUBLIC, 60)));
    index.addSymbol(new JSNamedElementProxy(a, new JSNamedElementIndexItem("exports", AccessType.PUBLIC, 60)));
    index.addSymbol(new JSNamedElementProxy(a, new JSNamedElementIndexItem("helper", AccessType.PRIVATE, 90)));
    // zeta is added before alpha, yet the items are expected as alpha, zeta, so the provider
    // orders them by name rather than by insertion.
    index.addSymbol(new JSNamedElementProxy(b, new JSNamedElementIndexItem("zeta", AccessType.PUBLIC, 30)));
    index.addSymbol(new JSNamedElementProxy(b, new JSNamedElementIndexItem("alpha", AccessType.PUBLIC, 45)));

    DiagramProvider<JSFile> provider = PluginDescriptor.getInstance().<DiagramProvider<JSFile>>getExtensions("com.intellij.diagram.Provider").get(0);
    // The start element is taken from a data context holding a as its PSI file, as when the
    // diagram is opened from a's editor.
    JSFile start = provider.getElementManager().findInDataContext(
      new AnActionEvent(Map.<DataKey<?>, Object>of(CommonDataKeys.PSI_FILE, a), new Presentation()).getDataContext());
    DiagramDataModel<JSFile> model = provider.createDataModel(project, start, start.getVirtualFile(), new DiagramPresentationModel());
    // Nodes and edges are only read after refreshDataModel has built them.
    model.refreshDataModel();

    // a qualified require (loader.require) is no dependency, and a module that is no file ('fs') no node; a require passed to
    // another call is one
    assertEquals(List.of("a", "b", "c"), model.getNodes().stream().map(model::getNodeName).toList());
    // Each edge is shown as "source -> target"; the one from c to a comes from the require nested
    // inside wrap.
    assertEquals(List.of("a -> b", "b -> c", "c -> a"),
                 model.getEdges().stream().map(edge -> model.getNodeName(edge.getSource()) + " -> " + model.getNodeName(edge.getTarget())).toList());
    assertEquals(List.of("run"), exported(provider, a));
    assertEquals(List.of("alpha", "zeta"), exported(provider, b));
    // c adds no symbols to the index, so it has no items.
    assertEquals(List.of(), exported(provider, c));
    // The second node, b, has its name in bold HTML as its tooltip.
    assertEquals("<html><b>b</b></html>", model.getNodes().stream().skip(1).findFirst().orElseThrow().getTooltip());
  }

  private JSFile file(Project project, String name, String text) throws IOException {
    // Writes the text to disk, then looks the file up through PsiManager and casts it to JSFile.
    return (JSFile)PsiManager.getInstance(project).findFile(write(dir.resolve(name), text));
  }

  /**
   * Returns the names of the provider's node items for a file, in the order the provider gives
   * them.
   */
  private static List<String> exported(DiagramProvider<JSFile> provider, JSFile file) {
    return Arrays.stream(provider.getElementManager().getNodeItems(file)).map(item -> ((JSNamedElement)item).getName()).toList();
  }
}
