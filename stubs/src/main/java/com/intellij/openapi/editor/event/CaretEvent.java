// Stands in for the host IDE's API: the caret of an editor moved.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
  private final Editor myEditor;

  public CaretEvent(Editor editor) {
    myEditor = editor;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
