package com.jetbrains.nodejs.settings.coreModules;

import com.jetbrains.nodejs.settings.TaskRunner;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A place the Node.js core module sources come from; it puts lib/*.js and doc/api files into the source root.
 */
public interface NodeCoreModuleFilesSupplier {
  /**
   * Long work goes through taskRunner so it runs under modal progress. Throws IOException when the
   * sources cannot be fetched or copied.
   */
  void fillSourceRootWithCoreModuleSourceFiles(@NotNull File nodeHomeDir,
                                               @NotNull File sourceRootDir,
                                               @NotNull TaskRunner taskRunner) throws IOException;
}
