/*
 * Downloads the source archive for one Node.js version from a URL in a modal task. Once that task
 * returns, it passes the saved file to the archive supplier with the same directories and task
 * runner.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.openapi.progress.ProgressManager;
import com.jetbrains.nodejs.settings.TaskRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

/**
 * Downloads the Node.js source archive into the Node.js home directory and unpacks it from there.
 */
public class NodeCoreModuleFilesFromUrlSupplier implements NodeCoreModuleFilesSupplier {
  private final String myUrl;
  private final String myNodeVersion;

  public NodeCoreModuleFilesFromUrlSupplier(@NotNull String url, @NotNull String nodeVersion) {
    myUrl = url;
    myNodeVersion = nodeVersion;
  }

  @Override
  public void fillSourceRootWithCoreModuleSourceFiles(@NotNull File nodeHomeDir,
                                                      @NotNull File sourceRootDir,
                                                      @NotNull TaskRunner taskRunner) throws IOException {
    // Saved in the node home directory; version 18.2.0 gives node-v18.2.0.tar.gz.
    final File archive = new File(nodeHomeDir, "node-v" + myNodeVersion + ".tar.gz");
    taskRunner.runModalTaskSynchronously(() -> {
      ProgressManager.getInstance().getProgressIndicator().setText("Downloading " + myUrl + " ...");
      try (InputStream stream = new URL(myUrl).openStream()) {
        // An archive left by an earlier download is overwritten.
        Files.copy(stream, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    });
    // Runs only after the download task has returned; a failed download propagates as an
    // IOException, so this step is never reached.
    new NodeCoreModuleFilesFromArchiveFileSupplier(archive).fillSourceRootWithCoreModuleSourceFiles(nodeHomeDir, sourceRootDir, taskRunner);
  }
}
