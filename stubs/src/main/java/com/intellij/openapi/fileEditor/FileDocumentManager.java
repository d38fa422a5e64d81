// Stands in for the host IDE's API: the documents of files; saving one writes its text to the file, and the file's listeners hear of it as a save.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final Map<VirtualFile, FileDocument> myDocuments = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  private static final class FileDocument implements Document {
    private final VirtualFile myFile;
    private String myText;
    private boolean myModified;

    FileDocument(VirtualFile file) throws IOException {
      myFile = file;
      myText = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String getText() {
      return myText;
    }

    @Override
    public void setText(String text) {
      myText = text;
      myModified = true;
    }
  }

  public Document getDocument(VirtualFile file) {
    if (file.isDirectory()) {
      return null;
    }
    return myDocuments.computeIfAbsent(file, f -> {
      try {
        return new FileDocument(f);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public VirtualFile getFile(Document document) {
    return document instanceof FileDocument fileDocument ? fileDocument.myFile : null;
  }

  public Document[] getUnsavedDocuments() {
    List<Document> result = new ArrayList<>();
    for (FileDocument document : myDocuments.values()) {
      if (document.myModified) {
        result.add(document);
      }
    }
    return result.toArray(new Document[0]);
  }

  /** Writes the document's text to its file; the file system's listeners hear of the change as one from a save. */
  public void saveDocument(Document document) {
    FileDocument fileDocument = (FileDocument)document;
    try {
      Files.writeString(fileDocument.myFile.toNioPath(), fileDocument.myText, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    fileDocument.myModified = false;
    LocalFileSystem.getInstance().fireContentsChanged(this, fileDocument.myFile, true);
  }
}
