// Stands in for the host IDE's API: makes documents and editors.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;

public abstract class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactoryImpl();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  public abstract Document createDocument(CharSequence text);

  public abstract EditorEventMulticaster getEventMulticaster();
}
