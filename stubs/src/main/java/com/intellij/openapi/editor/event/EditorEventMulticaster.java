// Stands in for the host IDE's API: hears the events of all editors.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
  private final List<CaretListener> myCaretListeners = new CopyOnWriteArrayList<>();

  public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
    myCaretListeners.add(listener);
    Disposer.register(parentDisposable, () -> myCaretListeners.remove(listener));
  }

  /** An editor's caret moved. */
  public void caretPositionChanged(CaretEvent event) {
    myCaretListeners.forEach(listener -> listener.caretPositionChanged(event));
  }
}
