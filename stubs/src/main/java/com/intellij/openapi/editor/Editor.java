// Stands in for the host IDE's API: an editor of a document.
package com.intellij.openapi.editor;

public interface Editor {
  Document getDocument();
}
