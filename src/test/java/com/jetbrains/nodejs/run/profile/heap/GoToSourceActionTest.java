/*
 * Checks the heap view action that opens the source declarations for a selected heap object or
 * link. The test takes a heap snapshot of a small script and uses V8CachingReader to reach the
 * Greeter object and a string through their property links. It then opens a project on the same
 * folder and adds symbols to the JavaScript index by hand, so it controls exactly which
 * declarations exist. The event helper builds the data the heap view gives its actions. editSource
 * and update run the action on that data, and editSource captures what the action prints.
 */
package com.jetbrains.nodejs.run.profile.heap;

import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.jetbrains.nodejs.execution.NodeCommandLineStateTest;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEntry;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapGraphEdgeType;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapNodeType;
import com.jetbrains.nodejs.run.profile.heap.view.actions.GoToSourceAction;
import com.jetbrains.nodejs.run.profile.heap.view.actions.MarkUnmarkAction;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JPanel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GoToSourceActionTest {
  @TempDir
  Path dir;

  @Test
  void editSourceGoesFromAHeapObjectOrItsLinkToTheDeclarationsOfItsName() throws Exception {
    // The pending timer stops the Node process from exiting on its own, and global.keeper makes
    // the object reachable through a property link named keeper.
    Path snapshot = NodeCommandLineStateTest.takeHeapSnapshot(dir, """
      class Greeter { constructor() { this.greeting = 'hi'; } }
      global.keeper = new Greeter();
      setTimeout(() => {}, 60000);
      """).file();
    V8CachingReader reader = new V8CachingReader(snapshot.toFile());
    long keeper = propertyLink(reader, "keeper");
    // The keeper link leads from the global object to the Greeter instance, whose heap node is
    // named after its constructor.
    V8HeapEntry greeter = reader.getNode(reader.getEdge(keeper).getToNodeId());
    assertEquals(V8HeapNodeType.kObject, greeter.getType());
    assertEquals("Greeter", reader.getString(greeter.getNameId()));
    // The greeting link leads to the string 'hi', a kind of object for which the action is
    // disabled below.
    V8HeapEntry greeting = reader.getNode(reader.getEdge(propertyLink(reader, "greeting")).getToNodeId());
    assertEquals(V8HeapNodeType.kString, greeting.getType());

    Project project = Launcher.openProject(dir);
    PsiManager psiManager = PsiManager.getInstance(project);
    JSFile app = (JSFile)psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("app.js")));
    JSFile other = (JSFile)psiManager.findFile(LocalFileSystem.getInstance().findFileByNioFile(
      Files.writeString(dir.resolve("other.js"), "exports.keeper = null;\nexports.Greeter = class Greeter {};\n")));
    JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    // Because symbols are only added by hand, the Greeter declaration in app.js is the only one
    // known at first.
    index.addSymbol(new JSNamedElementProxy(app, new JSNamedElementIndexItem("Greeter", JSAttributeList.AccessType.PUBLIC, 6)));
    GoToSourceAction action = new GoToSourceAction(reader, new JPanel());

    // the object alone goes to the declarations of its constructor's name, a link to those of the property's name
    assertTrue(editSource(action, project, greeter, null, false).contains("Opened in the editor: " + app.getVirtualFile().getPath()));
    // When a link is selected, the action looks up the property name keeper instead, and no keeper
    // symbol has been indexed yet.
    assertTrue(editSource(action, project, greeter, keeper, false).contains("Cannot find declaration to go to"));
    index.addSymbol(new JSNamedElementProxy(other, new JSNamedElementIndexItem("keeper", JSAttributeList.AccessType.PUBLIC, 8)));
    assertTrue(editSource(action, project, greeter, keeper, false).contains("Opened in the editor: " + other.getVirtualFile().getPath()));
    // a name declared twice is offered in a chooser
    index.addSymbol(new JSNamedElementProxy(other, new JSNamedElementIndexItem("Greeter", JSAttributeList.AccessType.PUBLIC, 40)));
    assertTrue(editSource(action, project, greeter, null, false).contains("[Greeter (app.js), Greeter (other.js)]"));
    // only reachable objects have a source
    assertEquals("", editSource(action, project, greeter, null, true));
    assertEquals("", editSource(action, project, greeting, null, false));
    // update gives the same split as actionPerformed: the action is enabled for the reachable
    // object and disabled when that object is flagged unreachable or when the node is a string.
    assertTrue(update(action, project, greeter, false));
    assertFalse(update(action, project, greeter, true));
    assertFalse(update(action, project, greeting, false));
  }

  /**
   * Scans edge ids from 0 in order and returns the first property edge with the given name;
   * orElseThrow fails the test if there is none.
   */
  private static long propertyLink(V8CachingReader reader, String name) {
    return LongStream.range(0, reader.getEdgeCount())
      .filter(id -> reader.getEdge(id).getType() == V8HeapGraphEdgeType.kProperty && reader.getString(reader.getEdge(id).getNameId()).equals(name))
      .findFirst().orElseThrow();
  }

  /**
   * Builds an event with no link selected and returns whether update left the action enabled.
   */
  private static boolean update(GoToSourceAction action, Project project, V8HeapEntry node, boolean unreachable) {
    AnActionEvent event = event(project, node, null, unreachable);
    action.update(event);
    return event.getPresentation().isEnabled();
  }

  /**
   * The link is a boxed Long so that null can mean no link is selected; returns the standard
   * output printed while the action ran.
   */
  private static String editSource(GoToSourceAction action, Project project, V8HeapEntry node, Long link, boolean unreachable) throws Exception {
    return captureOut(() -> {
      action.actionPerformed(event(project, node, link, unreachable));
      return null;
    });
  }

  /** The data that the heap view gives its actions for the selected row. */
  private static AnActionEvent event(Project project, V8HeapEntry node, Long link, boolean unreachable) {
    Map<DataKey<?>, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT, project);
    data.put(MarkUnmarkAction.SELECTED_NODE, node);
    data.put(MarkUnmarkAction.UNREACHABLE_NODE, unreachable);
    // The link key is only added when a link is selected, so an event for an object row chosen on
    // its own has no link entry at all.
    if (link != null) {
      data.put(MarkUnmarkAction.SELECTED_LINK, link);
    }
    return new AnActionEvent(data, new Presentation());
  }
}
