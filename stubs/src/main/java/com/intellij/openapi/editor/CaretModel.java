// Stands in for the host IDE's API: the caret of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  void addCaretListener(CaretListener listener);

  void removeCaretListener(CaretListener listener);
}
