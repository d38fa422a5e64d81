/*
 * Builds the list of every package in the npm registry from a local cache of the registry's full
 * JSON dump, which is kept under the IDE system directory. `provide()` downloads the dump
 * synchronously when no cache file exists. When a cache file exists, it schedules a background
 * re-download at most once a day and parses the file as it currently stands. `download` and
 * `parse` share only the cache file path and the static `LAST_UPDATE_TIME` timestamp that
 * throttles refreshes.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.google.gson.stream.JsonReader;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.RepoPackage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageListProvider {
  private static final Logger LOG = Logger.getInstance(NodePackageListProvider.class);

  private static final String NPM_REGISTRY_ALL_URL = "https://registry.npmjs.org/-/all";
  private static final String NAME = "name";
  private static final String DIST_TAGS = "dist-tags";

  /**
   * Starts at 0, so the first `provide()` call in a session that finds a cache file always
   * triggers a background refresh.
   */
  private static volatile long LAST_UPDATE_TIME = 0;

  /**
   * Returns null only if the cache file is still missing after a synchronous download attempt.
   */
  @Nullable
  public List<RepoPackage> provide() throws IOException {
    final File npmAllRegistryFile = new File(PathManager.getSystemPath(),
                                             "extLibs" + File.separator + "nodejs" + File.separator + "npm-registry-all.json");

    // all npm registry downloaded?
    if (!npmAllRegistryFile.isFile()) {
      download(npmAllRegistryFile);
    }
    else {
      // refresh the cached registry in the background at most once a day
      final boolean needUpdate = System.currentTimeMillis() - LAST_UPDATE_TIME >= TimeUnit.DAYS.toMillis(1);
      if (needUpdate) {
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          @Override
          public void run() {
            try {
              download(npmAllRegistryFile);
            }
            catch (IOException e) {
              LOG.warn("Can't download all npm registry", e);
            }
          }
        });
      }
    }

    if (!npmAllRegistryFile.isFile()) {
      return null;
    }
    // After a background refresh is scheduled, this parses the old file, so new registry data
    // appears only on a later call.
    return parse(npmAllRegistryFile);
  }

  private static void download(@NotNull File npmAllRegistryFile) throws IOException {
    FileUtil.createParentDirs(npmAllRegistryFile);
    // Recorded before the download starts, so a failed download still holds off the next
    // background attempt for a day.
    LAST_UPDATE_TIME = System.currentTimeMillis();

    final long startTime = System.nanoTime();
    // We need this temp file to download content to avoid partial saving into destination file
    final File tempFile = FileUtil.createTempFile("npm-registry", ".json");
    // The first argument is a null progress indicator; the dump is written to the temp file and
    // then moved onto the cache file.
    DownloadUtil.downloadAtomically(null, NPM_REGISTRY_ALL_URL, npmAllRegistryFile, tempFile);
    // Nanoseconds are divided by 1E06 for the log, so 2,500,000 ns prints as 2.50 ms.
    final long duration = System.nanoTime() - startTime;
    LOG.info(String.format("%s has been downloaded to %s in %.2f ms", NPM_REGISTRY_ALL_URL, npmAllRegistryFile.getAbsolutePath(),
                           duration / 1E06));
  }

  @NotNull
  private static List<RepoPackage> parse(@NotNull File npmAllRegistry) throws IOException {
    final long startTime = System.nanoTime();
    final com.google.gson.stream.JsonReader reader =
      new JsonReader(
        new InputStreamReader(new BufferedInputStream(new FileInputStream(npmAllRegistry), 524288), Charsets.UTF_8));
    try {
      final List<RepoPackage> packages = ContainerUtil.newArrayList();
      // The top-level object maps each package name to that package's metadata object, plus an
      // `_updated` entry that is not a package.
      reader.beginObject();

      while (reader.hasNext()) {
        final String key = reader.nextName();
        if ("_updated".equalsIgnoreCase(key)) {
          reader.skipValue();
        }
        else {
          final RepoPackage repoPackage = readPackage(reader);
          if (repoPackage == null) {
            // Entries without a `name` field are logged and dropped instead of failing the whole
            // parse.
            LOG.warn("Can't parse info for node package '" + key + "'");
          }
          else {
            packages.add(repoPackage);
          }
        }
      }

      reader.endObject();

      final long duration = System.nanoTime() - startTime;
      LOG.info(String.format("All node packages from %s has been parsed in %.2f ms", npmAllRegistry.getAbsolutePath(),
                             duration / 1E06));

      return packages;
    }
    finally {
      // Closing the reader also closes the file stream beneath it, even when parsing throws.
      reader.close();
    }
  }

  @Nullable
  private static RepoPackage readPackage(@NotNull JsonReader reader) throws IOException {
    reader.beginObject();
    String name = null;
    String latestVersion = null;

    while (reader.hasNext()) {
      final String key = reader.nextName();
      if (NAME.equals(key)) {
        name = reader.nextString();
      }
      else if (DIST_TAGS.equals(key)) {
        reader.beginObject();

        while (reader.hasNext()) {
          final String distKey = reader.nextName();
          if ("latest".equals(distKey)) {
            latestVersion = reader.nextString();
          }
          else {
            reader.skipValue();
          }
        }

        reader.endObject();
      }
      else {
        reader.skipValue();
      }
    }

    reader.endObject();

    if (name == null) {
      return null;
    }
    // The second argument, the repository URL, is always null here.
    return new RepoPackage(name, null, latestVersion);
  }
}
