// Stands in for the host IDE's API: ties a document in memory and a file together.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class FileDocumentManagerImpl {
  public static final Key<Document> DOCUMENT_KEY = Key.create("DOCUMENT_KEY");
  public static final Key<VirtualFile> FILE_KEY = Key.create("FILE_KEY");

  private FileDocumentManagerImpl() {
  }

  public static void registerDocument(Document document, VirtualFile file) {
    DOCUMENT_KEY.set(file, document);
    FILE_KEY.set(document, file);
  }
}
