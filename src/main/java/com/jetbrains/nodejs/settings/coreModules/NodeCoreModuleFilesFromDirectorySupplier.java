/*
 * Fills the source root by copying matching files from two folders of a Node.js source tree,
 * inside one modal progress task. The task copies lib with .js, then doc/api with .json and .html;
 * copy walks each folder and recreates every match's relative path under the source root.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.nodejs.settings.TaskRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the core module sources (lib/*.js, doc/api/*.json and *.html) from a Node.js source root directory.
 */
public class NodeCoreModuleFilesFromDirectorySupplier implements NodeCoreModuleFilesSupplier {
  private final File myDir;

  public NodeCoreModuleFilesFromDirectorySupplier(@NotNull File dir) {
    myDir = dir;
  }

  @Override
  public void fillSourceRootWithCoreModuleSourceFiles(@NotNull File nodeHomeDir,
                                                      @NotNull final File sourceRootDir,
                                                      @NotNull TaskRunner taskRunner) throws IOException {
    taskRunner.runModalTaskSynchronously(() -> {
      // The indicator fetched here is the one the runner's modal task installs on this thread, so
      // the call has to stay inside the lambda.
      ProgressManager.getInstance().getProgressIndicator().setText("Copying Node.js core library from " + myDir + " ...");
      copy("lib", sourceRootDir, ".js");
      copy("doc/api", sourceRootDir, ".json", ".html");
      return true;
    });
  }

  private void copy(@NotNull String relativeDir, @NotNull File sourceRootDir, @NotNull String... extensions) throws IOException {
    File from = new File(myDir, relativeDir);
    // The walk's callback cannot throw a checked exception, so the first failure is stored here,
    // the walk is stopped by returning false, and the failure is rethrown once the walk ends.
    IOException[] failure = new IOException[1];
    FileUtil.processFilesRecursively(from, file -> {
      String name = file.getName();
      for (String extension : extensions) {
        if (file.isFile() && name.endsWith(extension)) {
          // For example lib/internal/util.js in the source tree becomes lib/internal/util.js under
          // the source root.
          File out = new File(sourceRootDir, relativeDir + "/" + from.toPath().relativize(file.toPath()));
          try {
            out.getParentFile().mkdirs();
            // Without a replace option this throws if the target already exists, which stores the
            // failure and ends the walk.
            Files.copy(file.toPath(), out.toPath());
            out.setReadOnly();
          }
          catch (IOException e) {
            failure[0] = e;
            return false;
          }
        }
      }
      return true;
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }
}
