// Stands in for the host IDE's API: the caret of an editor; its listeners, then those of all editors, hear it move.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaretModel {
  private final Editor myEditor;
  private final List<CaretListener> myListeners = new CopyOnWriteArrayList<>();
  private int myOffset;

  public CaretModel(Editor editor) {
    myEditor = editor;
  }

  public int getOffset() {
    return myOffset;
  }

  public void moveToOffset(int offset) {
    if (offset == myOffset) {
      return;
    }
    myOffset = offset;
    CaretEvent event = new CaretEvent(myEditor);
    myListeners.forEach(listener -> listener.caretPositionChanged(event));
    com.intellij.openapi.editor.EditorFactory.getInstance().getEventMulticaster().caretPositionChanged(event);
  }

  public void addCaretListener(CaretListener listener) {
    myListeners.add(listener);
  }

  public void removeCaretListener(CaretListener listener) {
    myListeners.remove(listener);
  }
}
