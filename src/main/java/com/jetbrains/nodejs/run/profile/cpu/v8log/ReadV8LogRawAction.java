/*
 * Opens a log file in the editor at its start. The file system is refreshed first, so a log
 * written just now is found; a file that still cannot be found opens nothing.
 */
package com.jetbrains.nodejs.run.profile.cpu.v8log;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Opens a V8 profiling log as it is, without tick processing.
 */
public class ReadV8LogRawAction {
  public static void openFile(@NotNull Project project, @NotNull File file) {
    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (virtualFile != null) {
      new OpenFileDescriptor(project, virtualFile, 0).navigate(true);
    }
  }
}
