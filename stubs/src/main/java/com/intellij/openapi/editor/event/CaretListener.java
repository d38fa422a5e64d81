// Stands in for the host IDE's API: hears the caret of an editor move.
package com.intellij.openapi.editor.event;

public interface CaretListener {
  default void caretPositionChanged(CaretEvent event) {
  }
}
