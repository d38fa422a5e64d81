// Stands in for the host IDE's API: makes documents in memory and text-area editors.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorEventMulticaster;

/**
 * Ignores createDocument's two flags; the IDE rejects '\r' text without acceptsSlashR.
 */
public class EditorFactoryImpl extends EditorFactory {
  private final EditorEventMulticaster myMulticaster = new EditorEventMulticaster();

  @Override
  public Document createDocument(CharSequence text) {
    return new DocumentImpl(text);
  }

  public Document createDocument(CharSequence text, boolean acceptsSlashR, boolean forUseInNonAWTThread) {
    return createDocument(text);
  }

  @Override
  public EditorEventMulticaster getEventMulticaster() {
    return myMulticaster;
  }
}
