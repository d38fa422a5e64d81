// Stands in for the host IDE's API: the project's open editors (no editor window here) and the banners above them, printed when shown.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one text editor per file, where the IDE may open an editor from each provider that accepts
 * the file; focusEditor is ignored and no window is shown. Closing the selected file leaves no
 * selection and fires no selectionChanged, whereas the IDE selects another open file and tells its
 * listeners.
 */
public class FileEditorManager {
  private final Project myProject;
  private final Map<VirtualFile, FileEditor> myEditors = new LinkedHashMap<>();
  private final Map<FileEditor, List<JComponent>> myTopComponents = new ConcurrentHashMap<>();
  private VirtualFile mySelected;

  public FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** Opens the file in a text editor (or selects its editor) and tells the project's listeners. */
  public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    FileEditor editor = myEditors.get(file);
    FileEditorManagerListener listeners = myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    if (editor == null) {
      myEditors.put(file, editor = TextEditorProvider.getInstance().createEditor(myProject, file));
      listeners.fileOpened(this, file);
    }
    VirtualFile old = mySelected;
    mySelected = file;
    listeners.selectionChanged(new FileEditorManagerEvent(this, old, file));
    return new FileEditor[]{editor};
  }

  public synchronized void closeFile(VirtualFile file) {
    FileEditor editor = myEditors.remove(file);
    if (editor != null) {
      myTopComponents.remove(editor);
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
    FileEditor editor = myEditors.get(file);
    return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
  }

  public synchronized boolean isFileOpen(VirtualFile file) {
    return myEditors.containsKey(file);
  }

  public void addTopComponent(FileEditor editor, JComponent component) {
    myTopComponents.computeIfAbsent(editor, e -> new CopyOnWriteArrayList<>()).add(component);
    System.out.println("[" + editor.getFile().getName() + "] " + component);
  }

  public void removeTopComponent(FileEditor editor, JComponent component) {
    List<JComponent> components = myTopComponents.get(editor);
    if (components != null) {
      components.remove(component);
    }
  }

  /** The banners shown above the editor. */
  public List<JComponent> getTopComponents(FileEditor editor) {
    return new ArrayList<>(myTopComponents.getOrDefault(editor, List.of()));
  }
}
