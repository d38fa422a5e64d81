// Stands in for the host IDE's API: an editor of a file, as a component.
package com.intellij.openapi.fileEditor;

import javax.swing.JComponent;

public interface FileEditor {
  JComponent getComponent();
}
