/*
 * Handles the file types that JsFileUtil counts as scripts. On each flush the changed files of
 * each project go to ApplicationInspector to be scheduled as script updates, and a reload request
 * reloads the pages that contain the script.
 */
package com.jetbrains.liveEdit;

import com.intellij.javascript.debugger.JsFileUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Scripts: a changed script's whole new source replaces the running one.
 */
public class JsSynchronizer extends InSingleFileBasedSynchronizer {
  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    return JsFileUtil.isScript(fileType);
  }

  @Override
  protected void update(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    // Passes itself along so the inspector can read file texts through
    // getFileTextIfValidAndRemoveRelatedPendingElements.
    ApplicationInspector.getInstance().scheduleUpdateScrips(project, files, this);
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    ApplicationInspector.getInstance().reloadPagesContainingScript(project, file);
  }
}
