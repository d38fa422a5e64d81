// Stands in for the host IDE's API: the documents of files; here a file's document is its syntax tree, whose unsaved changes are written to disk when saved.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private static final Logger LOG = Logger.getInstance(FileDocumentManager.class);

  private final Map<VirtualFile, PsiFileImpl> myUnsaved = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /** Notes a change of a file's tree, to be saved. */
  public void fileChanged(PsiFileImpl file) {
    myUnsaved.put(file.getVirtualFile(), file);
  }

  public boolean isFileModified(VirtualFile file) {
    return myUnsaved.containsKey(file);
  }

  /** The document of a file with unsaved changes; null for the others. */
  public Document getDocument(VirtualFile file) {
    return myUnsaved.containsKey(file) ? new Document(file) : null;
  }

  public void saveDocument(Document document) {
    PsiFileImpl file = myUnsaved.remove(document.getFile());
    // the document of a file deleted since is dropped
    if (file != null && file.isValid()) {
      try {
        file.save();
      }
      catch (IOException e) {
        LOG.error("Cannot save " + document.getFile().getPath(), e);
      }
    }
  }

  public void saveAllDocuments() {
    for (VirtualFile file : myUnsaved.keySet()) {
      saveDocument(new Document(file));
    }
  }
}
