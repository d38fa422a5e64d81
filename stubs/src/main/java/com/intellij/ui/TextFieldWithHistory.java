// Stands in for the host IDE's API: an editable combo box whose list is the history of entered texts.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.List;

public class TextFieldWithHistory extends JComboBox<String> {
  public TextFieldWithHistory() {
    setEditable(true);
  }

  /** How many entries the history keeps (-1: no limit); this stand-in keeps them all. */
  public void setHistorySize(int historySize) {
  }

  public JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  public String getText() {
    return getTextEditor().getText();
  }

  public void setText(String text) {
    getTextEditor().setText(text);
  }

  public void addCurrentTextToHistory() {
    String text = getText();
    for (int i = 0; i < getItemCount(); i++) {
      if (getItemAt(i).equals(text)) {
        return;
      }
    }
    addItem(text);
    getTextEditor().setText(text);
  }

  public List<String> getHistory() {
    List<String> history = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      history.add(getItemAt(i));
    }
    return history;
  }

  /** Replaces the history, keeping the text. */
  public void setHistory(List<String> history) {
    String text = getText();
    removeAllItems();
    history.forEach(this::addItem);
    setText(text);
  }
}
