// Stands in for the host IDE's API: the project's open editors (no editor window here) and the banners above them, printed when shown.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileEditorManager {
  private final Project myProject;
  private final Map<VirtualFile, TextEditor> myEditors = new LinkedHashMap<>();
  private VirtualFile mySelected;

  public FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** A text editor of a file, with the banners (top components) shown above it. */
  public static final class TextEditor extends UserDataHolderBase implements FileEditor, Editor {
    private final VirtualFile myFile;
    private final List<JComponent> myTopComponents = new ArrayList<>();

    TextEditor(VirtualFile file) {
      myFile = file;
    }

    @Override
    public VirtualFile getFile() {
      return myFile;
    }

    @Override
    public Document getDocument() {
      return FileDocumentManager.getInstance().getDocument(myFile);
    }

    public synchronized List<JComponent> getTopComponents() {
      return new ArrayList<>(myTopComponents);
    }
  }

  /** Opens the file in an editor (or selects its editor) and tells the project's listeners. */
  public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    TextEditor editor = myEditors.get(file);
    FileEditorManagerListener listeners = myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    if (editor == null) {
      myEditors.put(file, editor = new TextEditor(file));
      listeners.fileOpened(this, file);
    }
    VirtualFile old = mySelected;
    mySelected = file;
    listeners.selectionChanged(new FileEditorManagerEvent(this, old, file));
    return new FileEditor[]{editor};
  }

  public synchronized void closeFile(VirtualFile file) {
    if (myEditors.remove(file) != null) {
      if (file.equals(mySelected)) {
        mySelected = null;
      }
      myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
    }
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return myEditors.keySet().toArray(new VirtualFile[0]);
  }

  public synchronized FileEditor[] getAllEditors(VirtualFile file) {
    TextEditor editor = myEditors.get(file);
    return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
  }

  public synchronized boolean isFileOpen(VirtualFile file) {
    return myEditors.containsKey(file);
  }

  public void addTopComponent(FileEditor editor, JComponent component) {
    synchronized (editor) {
      ((TextEditor)editor).myTopComponents.add(component);
    }
    System.out.println("[" + editor.getFile().getName() + "] " + component);
  }

  public void removeTopComponent(FileEditor editor, JComponent component) {
    synchronized (editor) {
      ((TextEditor)editor).myTopComponents.remove(component);
    }
  }
}
