// Stands in for the host IDE's API: a document with the editor's extra operations.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
}
