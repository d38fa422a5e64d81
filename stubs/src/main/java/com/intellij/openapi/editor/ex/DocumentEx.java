// Stands in for the host IDE's API: an in-memory document, with the editor's extra operations.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public class DocumentEx extends Document {
  public DocumentEx(CharSequence text) {
    super(text);
  }
}
