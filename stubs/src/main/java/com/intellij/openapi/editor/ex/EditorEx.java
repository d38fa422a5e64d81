// Stands in for the host IDE's API: an editor with its extra settings.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
  /** A renderer only shows the text; nobody can edit it. */
  void setRendererMode(boolean isRendererMode);
}
