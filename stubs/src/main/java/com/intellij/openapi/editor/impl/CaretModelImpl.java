// Stands in for the host IDE's API: the caret of an editor; its listeners, then those of all editors, hear it move.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one caret as a bare offset; the IDE's model keeps several carets, and its events carry old
 * and new positions.
 */
public class CaretModelImpl implements CaretModel {
  private final Editor myEditor;
  private final List<CaretListener> myListeners = new CopyOnWriteArrayList<>();
  private int myOffset;

  public CaretModelImpl(Editor editor) {
    myEditor = editor;
  }

  @Override
  public int getOffset() {
    return myOffset;
  }

  @Override
  public void moveToOffset(int offset) {
    if (offset == myOffset) {
      return;
    }
    myOffset = offset;
    CaretEvent event = new CaretEvent(myEditor);
    myListeners.forEach(listener -> listener.caretPositionChanged(event));
    EditorFactory.getInstance().getEventMulticaster().caretPositionChanged(event);
  }

  @Override
  public void addCaretListener(CaretListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeCaretListener(CaretListener listener) {
    myListeners.remove(listener);
  }
}
