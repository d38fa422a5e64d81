// Stands in for the host IDE's API: an editor shown as a text area; a click moves the caret.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Font;

/**
 * Typing changes only the text area, not the document as in the IDE; document edits replace the
 * area's whole text later on the Swing thread.
 */
public class EditorImpl implements EditorEx {
  private final DocumentImpl myDocument;
  private final Project myProject;
  private final CaretModel myCaretModel = new CaretModelImpl(this);
  private final JTextArea myTextArea;
  private final JScrollPane myComponent;

  public EditorImpl(DocumentImpl document, Project project) {
    myDocument = document;
    myProject = project;
    myTextArea = new JTextArea(document.getText());
    myTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    myTextArea.addCaretListener(e -> myCaretModel.moveToOffset(e.getDot()));
    document.addChangeListener(d -> SwingUtilities.invokeLater(() -> myTextArea.setText(d.getText())));
    myComponent = new JScrollPane(myTextArea);
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public void setRendererMode(boolean isRendererMode) {
    myTextArea.setEditable(!isRendererMode);
  }
}
