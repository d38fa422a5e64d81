// Stands in for the host IDE's API: the documents of files; here a file's document is its syntax tree, whose unsaved changes are written to disk when saved; a file kept in memory has a document of its own; another file on disk gets a document holding its text, reloaded when the file changed on disk while it has no edits, whose edits are written to the file when saved (the file's listeners hear of it as a save).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;

import com.intellij.openapi.vfs.LocalFileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private static final Logger LOG = Logger.getInstance(FileDocumentManager.class);

  private final Map<VirtualFile, PsiFileImpl> myUnsaved = new ConcurrentHashMap<>();
  private final Map<VirtualFile, Document> myTextDocuments = new ConcurrentHashMap<>();
  private final Set<Document> myEditedDocuments = ConcurrentHashMap.newKeySet();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /** Notes a change of a file's tree, to be saved. */
  public void fileChanged(PsiFileImpl file) {
    myUnsaved.put(file.getVirtualFile(), file);
  }

  /**
   * Edits of a text document do not count here, unlike the platform, where any unsaved document
   * edit marks its file modified.
   */
  public boolean isFileModified(VirtualFile file) {
    return myUnsaved.containsKey(file);
  }

  /** The document of a file with unsaved changes, or of a file kept in memory; null for the others. */
  public Document getDocument(VirtualFile file) {
    Document document = FileDocumentManagerImpl.DOCUMENT_KEY.get(file);
    if (document == null && file instanceof LightVirtualFile light) {
      document = new DocumentImpl(light.getContent());
      FileDocumentManagerImpl.registerDocument(document, file);
    }
    // A file with tree changes gets a new Document on every call, whereas the platform hands back
    // the same document each time.
    return document != null ? document : myUnsaved.containsKey(file) ? new Document(file) : getTextDocument(file);
  }

  /** The document holding the text of a file on disk (null for a folder or a file that cannot be read); its edits are noted, and without them it is reloaded when the file changed on disk. */
  private Document getTextDocument(VirtualFile file) {
    if (file.isDirectory() || !file.isInLocalFileSystem()) {
      return null;
    }
    String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return myTextDocuments.get(file);
    }
    Document document = myTextDocuments.computeIfAbsent(file, f -> {
      Document created = new DocumentImpl(text);
      FileDocumentManagerImpl.FILE_KEY.set(created, f);
      created.addChangeListener(myEditedDocuments::add);
      return created;
    });
    if (!myEditedDocuments.contains(document) && !text.equals(document.getText())) {
      document.setText(text);
      myEditedDocuments.remove(document);
    }
    return document;
  }

  /** The documents with edits not yet saved. */
  public Document[] getUnsavedDocuments() {
    List<Document> result = new ArrayList<>(myEditedDocuments);
    for (VirtualFile file : myUnsaved.keySet()) {
      result.add(new Document(file));
    }
    return result.toArray(new Document[0]);
  }

  public VirtualFile getFile(Document document) {
    VirtualFile file = FileDocumentManagerImpl.FILE_KEY.get(document);
    return file != null ? file : document.getFile();
  }

  public void saveDocument(Document document) {
    if (document.getFile() == null) {
      saveText(document);
      return;
    }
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

  /** Writes an edited text document to its file, which tells the file system's listeners of the change as one from a save. */
  private void saveText(Document document) {
    VirtualFile file = getFile(document);
    if (file != null && myEditedDocuments.remove(document)) {
      try {
        Files.writeString(file.toNioPath(), document.getText(), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
        LOG.error("Cannot save " + file.getPath(), e);
        return;
      }
      LocalFileSystem.getInstance().fireContentsChanged(this, file, true);
    }
  }

  public void saveAllDocuments() {
    for (Document document : myEditedDocuments) {
      saveText(document);
    }
    for (VirtualFile file : myUnsaved.keySet()) {
      saveDocument(new Document(file));
    }
  }
}
