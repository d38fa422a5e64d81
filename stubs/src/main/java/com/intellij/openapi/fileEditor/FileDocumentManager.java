// Stands in for the host IDE's API: the documents of files; a file on disk gives a document of its current text.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FileDocumentManager {
  protected static final Key<Document> DOCUMENT_KEY = Key.create("DOCUMENT_KEY");
  protected static final Key<VirtualFile> FILE_KEY = Key.create("FILE_KEY");

  private static final FileDocumentManager INSTANCE = new FileDocumentManagerImpl();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    Document document = DOCUMENT_KEY.get(file);
    if (document == null) {
      try {
        document = new DocumentImpl(file instanceof LightVirtualFile light ? light.getContent()
                                                                           : new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (file instanceof LightVirtualFile) {
        FileDocumentManagerImpl.registerDocument(document, file);
      }
    }
    return document;
  }

  public VirtualFile getFile(Document document) {
    return FILE_KEY.get(document);
  }

  /** Nothing is edited but on disk here, so there is nothing to save. */
  public void saveAllDocuments() {
  }
}
