// Stands in for the host IDE's API: an editor; there is none here, a caller that has one passes it.
package com.intellij.openapi.editor;

public interface Editor {
  CaretModel getCaretModel();
}
