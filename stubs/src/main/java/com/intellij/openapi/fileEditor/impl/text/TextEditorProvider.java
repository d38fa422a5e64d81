// Stands in for the host IDE's API: makes the text editor of a file, on the file's document.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

public class TextEditorProvider {
  private static final TextEditorProvider INSTANCE = new TextEditorProvider();

  public static TextEditorProvider getInstance() {
    return INSTANCE;
  }

  public FileEditor createEditor(Project project, VirtualFile file) {
    EditorImpl editor = new EditorImpl((DocumentImpl)FileDocumentManager.getInstance().getDocument(file), project);
    return new TextEditor() {
      @Override
      public Editor getEditor() {
        return editor;
      }

      @Override
      public JComponent getComponent() {
        return editor.getComponent();
      }
    };
  }

  public void disposeEditor(FileEditor editor) {
  }
}
