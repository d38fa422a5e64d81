/*
 * Checks the Elements tab of a browser debug session against a DOM answer and a hand-built HTML
 * tree. A tree builder registered for HTML checks that the view's text equals TEXT and returns a
 * PSI tree that spells it, so the view can map caret offsets to elements. The page session answers
 * DOM.getDocument with html, body, p and a text node. The test fakes showing the tab, waits for
 * the document request and compares the editor text. It then moves the caret to drive highlight
 * requests and sends an attribute change to make the view ask for the document again. The finally
 * block unregisters the builder even when an assertion fails.
 */
package com.jetbrains.liveEdit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.impl.source.xml.XmlTextImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Elements tab of a page's debug session shows the page's DOM; selecting an element highlights it in the page. */
class ElementsViewTest {
  /**
   * The text the view must make of the DOM answer: a newline after the html and body opening tags,
   * none elsewhere.
   */
  private static final String TEXT = "<html>\n<body>\n<p class=\"x\">hi</p></body></html>";

  @Test
  void elementsViewShowsTheDomAndHighlightsTheSelectedElement(@TempDir Path folder) throws Exception {
    // the tree the parser gives for the text the view makes of the DOM
    PsiFileFactory.registerTreeBuilder("HTML", (project, file, name, type, text) -> {
      // Fails the test inside the parser if the view produced any other text.
      assertEquals(TEXT, text);
      XmlTagImpl p = new XmlTagImpl("p", List.of(new XmlAttributeImpl("class", "x")), new XmlTextImpl("hi"));
      // The two whitespace leaves hold the newlines of TEXT, so the tree's text matches it
      // character for character.
      XmlTagImpl body = new XmlTagImpl("body", List.of(), new PsiWhiteSpaceImpl("\n"), p);
      return new XmlFileImpl(project, file, name, type, new XmlDocumentImpl(new XmlTagImpl("html", List.of(), new PsiWhiteSpaceImpl("\n"), body)));
    });
    try (PageSession page = new PageSession(folder, """
      {"DOM.getDocument": {"result": {"root": {"nodeId": 1, "nodeType": 9, "nodeName": "#document", "children": [
        {"nodeId": 2, "nodeType": 1, "nodeName": "HTML", "attributes": [], "children": [
          {"nodeId": 3, "nodeType": 1, "nodeName": "BODY", "attributes": [], "children": [
            {"nodeId": 4, "nodeType": 1, "nodeName": "P", "attributes": ["class", "x"], "children": [
              {"nodeId": 5, "nodeType": 3, "nodeName": "#text", "nodeValue": "hi"}]}]}]}]}}}}""")) {
      // The session UI is a tabbed pane; the editor wrapper is the right side of the split pane in
      // its first tab.
      JTabbedPane tabs = (JTabbedPane)page.session.getUI().getComponent();
      assertEquals("Elements", tabs.getTitleAt(0));
      JPanel editorWrapper = (JPanel)((JSplitPane)((JPanel)tabs.getComponentAt(0)).getComponent(0)).getRightComponent();
      // the window shows the tab
      for (AncestorListener listener : editorWrapper.getAncestorListeners()) {
        // Calling ancestorAdded directly stands for the tab becoming visible, which is what starts
        // the request for the document.
        listener.ancestorAdded(new AncestorEvent(editorWrapper, AncestorEvent.ANCESTOR_ADDED, editorWrapper, null));
      }
      page.waitFor("DOM.getDocument");
      // After the request arrives, waiting for idle lets the scheduled work put the DOM text into
      // the editor.
      PageSession.waitForIdle();
      JTextArea text = (JTextArea)((JScrollPane)editorWrapper.getComponent(0)).getViewport().getView();
      assertEquals(TEXT, text.getText());

      // The caret inside "hi" maps to the p element, so the browser is asked to highlight node 4
      // (the P), not the text node 5.
      SwingUtilities.invokeAndWait(() -> text.setCaretPosition(TEXT.indexOf("hi")));
      JsonObject highlight = page.waitFor("Overlay.highlightNode");
      assertEquals(4, highlight.get("nodeId").getAsInt());
      assertEquals(JsonParser.parseString("{r: 111, g: 168, b: 220, a: 0.66}"), highlight.getAsJsonObject("highlightConfig").get("contentColor"));

      // a click after the last tag leaves the elements
      SwingUtilities.invokeAndWait(() -> text.setCaretPosition(TEXT.length()));
      // With the caret past every tag no element is selected, so the highlight is hidden.
      page.waitFor("Overlay.hideHighlight");

      // a change of the page's DOM shows the DOM anew
      page.browser.sendEvent("DOM.attributeModified", JsonParser.parseString("{nodeId: 4, name: \"class\", value: \"y\"}").getAsJsonObject());
      // The sleep gives the view time to react to the event before idle is awaited. Two document
      // requests are expected in all: one on showing the tab and one after the change.
      Thread.sleep(500);
      PageSession.waitForIdle();
      assertEquals(2, page.browser.getReceived("DOM.getDocument").size());
    }
    finally {
      // Unregisters the HTML builder so later tests parse HTML normally.
      PsiFileFactory.registerTreeBuilder("HTML", null);
    }
  }
}
