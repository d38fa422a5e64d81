/*
 * Tests that edits to a debugged page's script, style sheet and markup reach the page as
 * debugging-protocol commands, and that nothing is sent once the session stops. Each test opens a
 * PageSession over a fresh temporary folder. The session gets a JSON table of canned browser
 * answers: the events to emit and the result to return for each method. waitFor then hands back
 * the params of a command the page received. File saves go through the local file system refresh.
 * Tree edits are fired through treeChanged. CSS tree builders registered by a test are dropped
 * after it.
 */
package com.jetbrains.liveEdit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomManager;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.tree.events.ChangeInfo;
import com.intellij.pom.tree.events.TreeChangeEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.impl.CssTreeElements.Block;
import com.intellij.psi.css.impl.CssTreeElements.Declaration;
import com.intellij.psi.css.impl.CssTreeElements.File;
import com.intellij.psi.css.impl.CssTreeElements.Ruleset;
import com.intellij.psi.css.impl.CssTreeElements.Selector;
import com.intellij.psi.css.impl.CssTreeElements.SelectorList;
import com.intellij.psi.css.impl.CssTreeElements.SimpleSelector;
import com.intellij.psi.css.impl.CssTreeElements.Stylesheet;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.impl.source.xml.XmlTextImpl;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Urls;
import com.jetbrains.debugger.wip.extension.JbWipVm;
import com.jetbrains.liveEdit.update.ApplicationUpdaterKt;
import com.jetbrains.liveEdit.update.UpdateState;
import com.jetbrains.nodejs.codeInsight.JsTrees;
import kotlin.Unit;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.wip.WipScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** While a page is debugged, the changes of its files reach it over the Chrome protocol. */
class LiveEditTest {
  /**
   * When the page enables its debugger, it reports script id 7 for the app.js URL. That is how the
   * project's app.js gets tied to the page's script.
   */
  private static final String SCRIPTS = """
    {"Debugger.enable": {"events": [{"method": "Debugger.scriptParsed", "params": {"scriptId": "7", "url": "http://localhost:8080/app.js"}}]}}""";

  /**
   * JUnit gives each test its own empty folder, so files written in one test never reach another.
   */
  @TempDir
  Path folder;

  @AfterEach
  void forgetTreeBuilders() {
    // Registering null removes the builder, so the CSS test's builder cannot check the text of
    // other tests' files.
    PsiFileFactory.registerTreeBuilder("CSS", null);
    PsiFileFactory.registerTreeBuilder("HTML", null);
  }

  /** The host's edit of a file's tree: the child of the parent changed so. */
  private static void treeChanged(Project project, PsiFile file, PsiElement parent, PsiElement child, int changeType) {
    // The event is rooted at the file's node, and it records one change: the child under the
    // parent, of the given ChangeInfo type. Handing it to the project's POM model passes the
    // change on to the model's listeners, as a host edit would.
    TreeChangeEvent event = new TreeChangeEvent(file.getNode());
    event.addElementaryChange(parent.getNode(), child.getNode(), changeType);
    PomManager.getModel(project).changed(new PomModelEvent(event));
  }

  /** The setScriptSource that the page gets when app.js, which it runs, is saved with a new text. */
  private JsonObject sourceSentOnSave(String answers) throws Exception {
    // The first text is on disk before the page opens, so the page and the project start from the
    // same version.
    VirtualFile script = JsTrees.write(folder.resolve("app.js"), "let version = 1;\n");
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(true);
    try (PageSession page = new PageSession(folder, answers)) {
      // Writing to disk alone is not enough; refreshFiles makes the file system notice the new
      // text, and that counts as the save.
      JsTrees.write(folder.resolve("app.js"), "let version = 2;\n");
      LocalFileSystem.getInstance().refreshFiles(List.of(script));
      // The params are returned before try-with-resources closes the session.
      return page.waitFor("Debugger.setScriptSource");
    }
  }

  @Test
  void savedScriptReplacesTheSourceThePageRuns() throws Exception {
    JsonObject params = sourceSentOnSave(SCRIPTS);
    // Id 7 is the one the SCRIPTS answer gave for app.js.
    assertEquals("7", params.get("scriptId").getAsString());
    assertEquals("let version = 2;\n", params.get("scriptSource").getAsString());
  }

  @Test
  void reloadedPageGetsTheSourceUnderTheScriptsNewId() throws Exception {
    // a reload of the page reports its script again, under a new id
    JsonObject params = sourceSentOnSave("""
      {"Debugger.enable": {"events": [{"method": "Debugger.scriptParsed", "params": {"scriptId": "7", "url": "http://localhost:8080/app.js"}},
                                      {"method": "Debugger.scriptParsed", "params": {"scriptId": "9", "url": "http://localhost:8080/app.js"}}]}}""");
    // The later report, id 9, wins over the earlier id 7 for the same URL.
    assertEquals("9", params.get("scriptId").getAsString());
  }

  @Test
  void textSavedWhileAnEarlierSourceIsPendingFollowsIt() throws Exception {
    VirtualFile script = JsTrees.write(folder.resolve("app.js"), "let version = 1;\n");
    try (PageSession page = new PageSession(folder, SCRIPTS)) {
      // a page that has not answered the first source yet
      List<JsonObject> sent = new CopyOnWriteArrayList<>();
      // The sender lambda collects each outgoing command as parsed JSON instead of writing it
      // anywhere. So the test reads the commands and answers them itself.
      JbWipVm vm = new JbWipVm(new VmConnection<>().getDebugEventListener(), 1, message -> {
        sent.add(JsonParser.parseString(message).getAsJsonObject());
        return Unit.INSTANCE;
      });
      WipScript wipScript = new WipScript("7", Urls.parse("http://localhost:8080/app.js"));
      // Both calls share this state, which links the second source to the first one still waiting
      // for its answer.
      UpdateState state = new UpdateState();
      ApplicationUpdaterKt.setScriptSource("let version = 2;\n", wipScript, vm, script, page.session.getDebugProcess(), state);
      ApplicationUpdaterKt.setScriptSource("let version = 3;\n", wipScript, vm, script, page.session.getDebugProcess(), state);
      // The last command sent is still version 2, because version 3 is held while version 2 has no
      // reply.
      JsonObject first = sent.get(sent.size() - 1);
      assertEquals("let version = 2;\n", first.getAsJsonObject("params").get("scriptSource").getAsString());
      // The reply echoes the first command's id (e.g. id 5 gives {"id": 5, "result": {}}). Once
      // that command completes, the held version 3 goes out.
      vm.getCommandProcessor().processIncoming("{\"id\": " + first.get("id") + ", \"result\": {}}");
      assertEquals("let version = 3;\n", sent.get(sent.size() - 1).getAsJsonObject("params").get("scriptSource").getAsString());
    }
  }

  @Test
  void changedCssPropertySendsTheEditOfItsDeclaration() throws Exception {
    // the trees the parser gives for the page's style sheet and for the project's copy of it
    PsiFileFactory.registerTreeBuilder("CSS", (project, file, name, type, text) -> {
      // The builder also checks that the parser got the project's file text, unchanged.
      assertEquals("p {\n  color: red;\n}\n", text);
      return new File(project, file, name, new Stylesheet(new Ruleset(new SelectorList(new Selector(new SimpleSelector("p"))),
                                                                       new Block(new Declaration("color", "red")))));
    });
    VirtualFile css = JsTrees.write(folder.resolve("style.css"), "p {\n  color: red;\n}\n");
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(true);
    // The page reports style sheet s1 for the style.css URL. It returns the same text as the
    // project's copy, so both trees map to the same lines and columns. The doubled backslashes
    // leave JSON newline escapes in the text.
    try (PageSession page = new PageSession(folder, """
      {"CSS.enable": {"events": [{"method": "CSS.styleSheetAdded",
                                  "params": {"header": {"styleSheetId": "s1", "frameId": "f", "sourceURL": "http://localhost:8080/style.css"}}}]},
       "CSS.getStyleSheetText": {"result": {"text": "p {\\n  color: red;\\n}\\n"}}}""")) {
      PsiFile file = PsiManager.getInstance(page.project).findFile(css);
      // The child indices follow the built tree's node layout down to its only declaration, color:
      // red.
      Declaration declaration = (Declaration)file.getChildren()[0].getChildren()[0].getChildren()[2].getChildren()[2];
      declaration.setValue("blue");
      // REPLACE with the declaration as parent and its new value as child, as an edit of the value
      // in place would report.
      treeChanged(page.project, file, declaration, declaration.getValue(), ChangeInfo.REPLACE);

      JsonObject edit = page.waitFor("CSS.setStyleTexts").getAsJsonArray("edits").get(0).getAsJsonObject();
      assertEquals("s1", edit.get("styleSheetId").getAsString());
      // The declaration is sent without the space after the colon.
      assertEquals("color:blue;", edit.get("text").getAsString());
      // the declaration "color: red;" of the page's style sheet: line 1, columns 2 to 13, and one more at the end
      assertEquals(JsonParser.parseString("{startLine: 1, startColumn: 2, endLine: 1, endColumn: 14}"), edit.get("range"));
    }
  }

  @Test
  void changedHtmlElementSendsItsOuterHtmlOrAttribute() throws Exception {
    // The file on disk only gives the tree a VirtualFile; the tree itself is built by hand below.
    VirtualFile html = JsTrees.write(folder.resolve("index.html"), "<html><body><p class=\"x\">hi</p><div id=\"main\"></div></body></html>");
    XmlTagImpl p = new XmlTagImpl("p", List.of(new XmlAttributeImpl("class", "x")), new XmlTextImpl("hi"));
    XmlTagImpl div = new XmlTagImpl("div", List.of(new XmlAttributeImpl("id", "main")));
    // An empty answer table: the markup commands need no browser answers here.
    try (PageSession page = new PageSession(folder, "{}")) {
      XmlFileImpl file = new XmlFileImpl(page.project, html, "index.html", html.getFileType(),
                                         new XmlDocumentImpl(new XmlTagImpl("html", List.of(), new XmlTagImpl("body", List.of(), p, div))));
      LeafPsiElement text = (LeafPsiElement)p.getChildren()[5].getFirstChild();
      text.setText("hello");
      treeChanged(page.project, file, text.getParent(), text, ChangeInfo.CONTENTS_CHANGED);
      // The selector counts nth-of-type among siblings of the same tag name. So p is the first p
      // in body, and below div is the first div even though it is body's second child.
      assertEquals(args(1, "html > body:nth-of-type(1) > p:nth-of-type(1)", 0, "<p class=\"x\">hello</p>"), page.waitFor("Dom.setOuterHtml").get("args"));

      LeafPsiElement classValue = (LeafPsiElement)p.getAttribute("class").getValueElement().getChildren()[1];
      classValue.setText("big");
      treeChanged(page.project, file, classValue.getParent(), classValue, ChangeInfo.CONTENTS_CHANGED);
      // An attribute edit sends setProperty with the name, the new value and false, instead of the
      // element's whole markup.
      assertEquals(args(1, "html > body:nth-of-type(1) > p:nth-of-type(1)", 0, "class", "big", false), page.waitFor("Dom.setProperty").get("args"));

      // the page still knows the element by its old id, so the new one is sent to the element found by its place
      LeafPsiElement idValue = (LeafPsiElement)div.getAttribute("id").getValueElement().getChildren()[1];
      idValue.setText("content");
      treeChanged(page.project, file, idValue.getParent(), idValue, ChangeInfo.CONTENTS_CHANGED);
      // waitFor would find the class change's setProperty first. So the test waits for all work to
      // finish and takes the second setProperty received, the id change.
      PageSession.waitForIdle();
      assertEquals(args(1, "html > body:nth-of-type(1) > div:nth-of-type(1)", 0, "id", "content", false),
                   page.browser.getReceived("Dom.setProperty").get(1).getAsJsonObject("params").get("args"));
    }
  }

  @Test
  void changesWhileNoSessionRunsSendNothing() throws Exception {
    VirtualFile script = JsTrees.write(folder.resolve("app.js"), "let version = 1;\n");
    LiveEditOptions.getInstance().setChromeUpdateOnChanges(true);
    try (PageSession page = new PageSession(folder, SCRIPTS)) {
      // Stopping the session before any edit means the save and the tree change below both happen
      // with no session running.
      page.session.stop();
      JsTrees.write(folder.resolve("app.js"), "let version = 2;\n");
      LocalFileSystem.getInstance().refreshFiles(List.of(script));
      XmlTagImpl p = new XmlTagImpl("p", List.of(), new XmlTextImpl("hi"));
      VirtualFile html = JsTrees.write(folder.resolve("index.html"), "<p>hi</p>");
      XmlFileImpl file = new XmlFileImpl(page.project, html, "index.html", html.getFileType(), new XmlDocumentImpl(p));
      treeChanged(page.project, file, p, p.getFirstChild(), ChangeInfo.ADD);
      // Gives any send started by the edits time to happen before the check, so an empty list
      // means nothing was sent.
      Thread.sleep(500);
      PageSession.waitForIdle();
      // On failure, the message lists everything the page received.
      assertTrue(page.browser.getReceived("Debugger.setScriptSource").isEmpty(), page.browser.getReceived().toString());
      assertTrue(page.browser.getReceived("Dom.setOuterHtml").isEmpty(), page.browser.getReceived().toString());
    }
  }

  /**
   * Builds the expected args array: numbers and booleans keep their JSON types, and any other
   * argument is cast to String, so other types throw ClassCastException.
   */
  private static JsonArray args(Object... args) {
    JsonArray array = new JsonArray();
    for (Object arg : args) {
      if (arg instanceof Number number) {
        array.add(number);
      }
      else if (arg instanceof Boolean bool) {
        array.add(bool);
      }
      else {
        array.add((String)arg);
      }
    }
    return array;
  }
}
