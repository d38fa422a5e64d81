// Stands in for the host IDE's API: a document in memory.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.DocumentEx;

public class DocumentImpl extends DocumentEx {
  public DocumentImpl(CharSequence text) {
    super(text);
  }
}
