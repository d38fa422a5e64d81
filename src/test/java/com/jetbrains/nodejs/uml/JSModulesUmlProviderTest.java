package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiReference;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSModulesUmlProviderTest {
  @TempDir
  Path dir;

  @Test
  void theDiagramShowsTheRequiredFilesTheirRequiresAndExportedSymbols() throws IOException {
    Project project = Launcher.openProject(dir);
    JSFile[] files = new JSFile[3];
    // a.js: const b = require('./b'); loader.require('./c'); exports.run = function () {}; function helper() {}
    files[0] = new JSFile(project, file("a.js"), require(null, "'./b'", () -> files[1]),
                          require(new JSReferenceExpression(null, "loader"), "'./c'", () -> files[2]));
    // b.js: require('./c'); require('fs'); exports.zeta = 1; exports.alpha = 2
    files[1] = new JSFile(project, file("b.js"), require(null, "'./c'", () -> files[2]), require(null, "'fs'", () -> null));
    // c.js: require('./a')
    files[2] = new JSFile(project, file("c.js"), require(null, "'./a'", () -> files[0]));
    JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    index.addSymbol(new JSNamedElementProxy(files[0], new JSNamedElementIndexItem("run", AccessType.PUBLIC, 60)));
    index.addSymbol(new JSNamedElementProxy(files[0], new JSNamedElementIndexItem("exports", AccessType.PUBLIC, 60)));
    index.addSymbol(new JSNamedElementProxy(files[0], new JSNamedElementIndexItem("helper", AccessType.PRIVATE, 90)));
    index.addSymbol(new JSNamedElementProxy(files[1], new JSNamedElementIndexItem("zeta", AccessType.PUBLIC, 30)));
    index.addSymbol(new JSNamedElementProxy(files[1], new JSNamedElementIndexItem("alpha", AccessType.PUBLIC, 45)));

    DiagramProvider<JSFile> provider = PluginDescriptor.getInstance().<DiagramProvider<JSFile>>getExtensions("com.intellij.diagram.Provider").get(0);
    JSFile start = provider.getElementManager().findInDataContext(
      new AnActionEvent(Map.<DataKey<?>, Object>of(CommonDataKeys.PSI_FILE, files[0]), new Presentation()).getDataContext());
    DiagramDataModel<JSFile> model = provider.createDataModel(project, start, start.getVirtualFile(), new DiagramPresentationModel());
    model.refreshDataModel();

    assertEquals(List.of("a", "b", "c"), model.getNodes().stream().map(model::getNodeName).toList());
    assertEquals(List.of("a -> b", "b -> c", "c -> a"),
                 model.getEdges().stream().map(edge -> name(model, edge.getSource()) + " -> " + name(model, edge.getTarget())).toList());
    assertEquals(List.of("run"), exported(provider, files[0]));
    assertEquals(List.of("alpha", "zeta"), exported(provider, files[1]));
    assertEquals(List.of(), exported(provider, files[2]));
    assertEquals("<html><b>b</b></html>", model.getNodes().stream().skip(1).findFirst().orElseThrow().getTooltip());
  }

  private com.intellij.openapi.vfs.VirtualFile file(String name) throws IOException {
    return LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), "// " + name + "\n"));
  }

  /** require(text), or qualifier.require(text), whose argument refers to what the reference resolves to. */
  private static JSCallExpression require(JSReferenceExpression qualifier, String text, PsiReference reference) {
    return new JSCallExpression(new JSReferenceExpression(qualifier, "require"), new JSLiteralExpression(text, reference));
  }

  private static String name(DiagramDataModel<JSFile> model, DiagramNode<JSFile> node) {
    return model.getNodeName(node);
  }

  private static List<String> exported(DiagramProvider<JSFile> provider, JSFile file) {
    return Arrays.stream(provider.getElementManager().getNodeItems(file)).map(item -> ((JSNamedElement)item).getName()).toList();
  }
}
