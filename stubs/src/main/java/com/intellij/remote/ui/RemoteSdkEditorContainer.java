// Stands in for the host IDE's API: the dialog that holds a remote interpreter form.
package com.intellij.remote.ui;

public interface RemoteSdkEditorContainer {
  void updateSize();
}
