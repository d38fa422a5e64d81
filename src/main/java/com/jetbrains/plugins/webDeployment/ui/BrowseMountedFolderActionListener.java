package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Picks the folder of a local or mounted server into its field, as a path of this system. */
public abstract class BrowseMountedFolderActionListener extends TextBrowseFolderListener {
  protected BrowseMountedFolderActionListener(@NotNull FileChooserDescriptor descriptor, @Nullable Project project) {
    super(descriptor, project);
  }

  @Override
  protected void onFileChosen(@NotNull VirtualFile chosenFile) {
    // The chooser gives a path with forward slashes; the field shows it with this system's
    // separators, such as backslashes on Windows.
    getComponent().setText(FileUtil.toSystemDependentName(chosenFile.getPath()));
  }
}
