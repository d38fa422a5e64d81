// Stands in for the host IDE's API: makes the text editor of a file, on the file's document.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

public class TextEditorProvider {
  private static final TextEditorProvider INSTANCE = new TextEditorProvider();

  public static TextEditorProvider getInstance() {
    return INSTANCE;
  }

  public FileEditor createEditor(Project project, VirtualFile file) {
    return new TextEditorImpl(new EditorImpl((DocumentImpl)FileDocumentManager.getInstance().getDocument(file), project), file);
  }

  private static final class TextEditorImpl extends UserDataHolderBase implements TextEditor {
    private final Editor myEditor;
    private final VirtualFile myFile;

    TextEditorImpl(Editor editor, VirtualFile file) {
      myEditor = editor;
      myFile = file;
    }

    @Override
    public Editor getEditor() {
      return myEditor;
    }

    @Override
    public JComponent getComponent() {
      return myEditor.getComponent();
    }

    @Override
    public VirtualFile getFile() {
      return myFile;
    }
  }

  /**
   * Disposing does nothing in this stub, unlike the IDE, where disposing a text editor releases
   * its editor.
   */
  public void disposeEditor(FileEditor editor) {
  }
}
