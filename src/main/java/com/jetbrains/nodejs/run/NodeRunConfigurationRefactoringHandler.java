package com.jetbrains.nodejs.run;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.refactoring.listeners.UndoRefactoringElementAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeRunConfigurationRefactoringHandler {
  public static class FilePathRefactoringElementListener extends UndoRefactoringElementAdapter {
    private final NodeJsRunConfiguration myConfiguration;
    private final boolean myAppJSFilePath;

    public FilePathRefactoringElementListener(@NotNull NodeJsRunConfiguration configuration, boolean appJSFile) {
      myConfiguration = configuration;
      myAppJSFilePath = appJSFile;
    }

    @Override
    protected void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName) {
      final VirtualFile newFile = PsiUtilBase.asVirtualFile(element);
      // The listener made for the app JS file path follows the file; the one made with the flag off
      // follows the working directory. Elements with no virtual file are skipped.
      if (newFile != null && myAppJSFilePath) {
        final String workingDirectoryPath = myConfiguration.getEffectiveWorkingDirectory();
        final VirtualFile workingDir = workingDirectoryPath == null ? null :
                                       LocalFileSystem.getInstance().findFileByPath(workingDirectoryPath);
        // If the working directory is unset, missing or not a directory, the configuration stores
        // the absolute path of the moved file.
        String newInputPath = null;
        if (workingDir != null && workingDir.isDirectory()) {
          // store the moved file relative to the working directory
          newInputPath = VfsUtilCore.getRelativePath(newFile, workingDir, '/');
          // A null relative path stores the absolute path instead. With '/' as separator the stored
          // path is the same on every OS.
        }
        myConfiguration.setInputPath(newInputPath != null ? newInputPath : newFile.getPath());
      }
      else if (newFile != null) {
        myConfiguration.setWorkingDirectory(newFile.getPath());
      }
    }
  }
}
