// Stands in for the host IDE's API: the text of a file as an editor holds it.
package com.intellij.openapi.editor;

public interface Document {
  String getText();

  void setText(String text);
}
