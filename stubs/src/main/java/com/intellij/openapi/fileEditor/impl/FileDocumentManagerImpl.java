// Stands in for the host IDE's API: ties a document and a file together.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

public class FileDocumentManagerImpl extends FileDocumentManager {
  public static void registerDocument(Document document, VirtualFile file) {
    DOCUMENT_KEY.set(file, document);
    FILE_KEY.set(document, file);
  }
}
