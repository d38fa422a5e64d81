/*
 * Supplies the full list of npm package names from a JSON cache under the IDE system directory.
 * When the cache cannot be read, it downloads a fresh list and the caller waits for it; when
 * NodePackageNames reports the cache as no longer valid, it refreshes the list in the background.
 * Reads and writes of the cache file are serialized on one static monitor, and every download runs
 * under the instance lock myUpdateLock. A download first tries the gzipped compact list; if that
 * fails or is outdated, it falls back to the registry listing and keeps only each entry's name
 * field. Both paths end by rewriting the cache in the compact format that doReadPackages parses.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Provider for names of all npm packages.
 *
 * First of all, it reads local cache of all package names. If the cache is
 * outdated (too old), this is logged and an asynchronous update request
 * against the JetBrains download server for all package names is started.
 * If there is no readable local cache, the update is performed synchronously.
 *
 * If update request works out fine, local cache is rewritten.
 *
 * If update request goes wrong, it falls back to the npm registry listing of all
 * packages. This slow, alternative result is converted to the compact format
 * used by the local cache.
 */
public class NodePackageListProviderImpl implements NodePackageListProvider {

  private static final Logger LOG = Logger.getInstance(NodePackageListProviderImpl.class);

  /**
   * Shared by the reader and the writer of the _updated field so that a written date parses back:
   * seconds precision plus a numeric zone offset such as +0300. Each use builds its own
   * SimpleDateFormat, because that class is not thread-safe.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss Z";

  /**
   * Default for the compact gzipped list; address() can replace it through a system property or an
   * environment variable.
   */
  private static final String ALL_NODE_PACKAGE_NAMES_URL =
    "http://download.jetbrains.com/idea/nodejs/all-node-package-names-json.gzip";

  /**
   * Fallback source, a single JSON object that maps each package key to an object holding at least
   * a name field.
   */
  private static final String NPM_REGISTRY_ALL_URL = "http://registry.npmjs.org/-/all";

  // Guards reading and writing of the local json file.
  private static final Object JSON_FILE_LOCK = new Object();

  @NotNull
  public static NodePackageListProvider getInstance() {
    // Resolved through the service registry rather than by construction, since the constructor is
    // private.
    final NodePackageListProvider service = ServiceManager.getService(NodePackageListProvider.class);
    return service;
  }

  /**
   * Held for the whole of updateSync in both the blocking path and the pooled-thread path, so one
   * instance runs at most one download at a time. updateAsync checks it to avoid queueing a second
   * background update.
   */
  private final ReentrantLock myUpdateLock = new ReentrantLock();

  private NodePackageListProviderImpl() {
  }

  @Override
  @NotNull
  public List<String> listAllRemotePackageNames() throws IOException {
    final NodePackageNames packageNames = getAllNodePackageNames();
    // Wraps the list in an unmodifiable view so callers cannot change the loaded names.
    final List<String> list = Collections.unmodifiableList(packageNames.getNames());
    return list;
  }

  @NotNull
  private NodePackageNames getAllNodePackageNames() throws IOException {
    final File allPackageNamesFile = getAllPackageNamesJsonFile();

    final NodePackageNames names = readPackageNamesFileWithLock(allPackageNamesFile);
    // Null means the cache file is missing or failed to parse, so there is no list to return
    // without downloading.
    if (names == null) {
      // If something goes wrong with reading json file (e.g. it's not there),
      // then it should be re-downloaded

      final long beforeLastModified = allPackageNamesFile.lastModified();
      // The timestamp is taken before waiting for the lock. If another thread rewrote the cache
      // meanwhile, the changed lastModified reveals it, and the file is re-read instead of
      // downloaded again. A missing file reports 0, so a cache created in the meantime also counts
      // as a change.
      myUpdateLock.lock();
      NodePackageNames result;
      try {
        if (beforeLastModified != allPackageNamesFile.lastModified()) {
          // file was updated during this thread waited for lock
          result = readPackageNamesFileWithLock(allPackageNamesFile);
        }
        else {
          // Still null here, which falls through to the blocking download below.
          result = names;
        }

        if (result == null) {
          try {
            result = updateSync();
          }
          catch (IOException e) {
            LOG.warn("Cannot update all node packages synchronously", e);
            // Rethrown because there is no cached list to fall back on.
            throw e;
          }
        }
      }
      finally {
        myUpdateLock.unlock();
      }
      return result;
    }

    /*
     * If read packages actual, return it,
     * otherwise (i.e. list of packaged updated long time ago) schedule regular update.
     */
    if (names.isValid()) {
      return names;
    }

    // The cache is stale but still usable: the old list is returned at once and the refresh runs
    // on a pooled thread, so this path never waits on the network.
    logOutdated(names);
    updateAsync();
    return names;
  }

  @Nullable
  private static NodePackageNames readPackageNamesFileWithLock(@NotNull final File allPackageNamesJsonFile) {
    // Holding the file monitor keeps a read from seeing a file that writePackageNamesWithLock in
    // this JVM is only partly through writing.
    synchronized (JSON_FILE_LOCK) {
      if (allPackageNamesJsonFile.isFile()) {
        try {
          final long startNanoTime = System.nanoTime();
          final NodePackageNames names = readPackageNamesFile(allPackageNamesJsonFile, false);
          // Age in days as a fraction. For example, a list generated 36 hours ago gives 129600000
          // / 86400000 = 1.50.
          final double pastDays =
            (System.currentTimeMillis() - names.getGenerationTimeMillis()) / (1.0 * TimeUnit.DAYS.toMillis(1L));
          LOG.info(String.format("%d node packages has been read in %d ms, updated %.2f days ago: %s",
                                 names.getNames().size(), TimeoutUtil.getDurationMillis(startNanoTime), pastDays,
                                 allPackageNamesJsonFile.getAbsolutePath()));
          return names;
        }
        catch (IOException e) {
          // A parse failure is only logged and yields null, which makes getAllNodePackageNames
          // download synchronously.
          LOG.warn("Cannot parse " + allPackageNamesJsonFile.getAbsolutePath(), e);
        }
      }
      return null;
    }
  }

  @NotNull
  private static File getAllPackageNamesJsonFile() {
    final File file = new File(PathManager.getSystemPath(), "extLibs" + File.separator + "nodejs"
                                                            + File.separator + "all-node-package-names.json");
    return file;
  }

  private void updateAsync() {
    // If an update already holds the lock, no task is submitted, and the caller keeps the stale
    // list it was given.
    if (!myUpdateLock.isLocked()) {
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          LOG.info("Updating all node package names asynchronously ...");

          myUpdateLock.lock();
          try {
            updateSync();
          }
          catch (final Exception e) {
            // Failures are logged and swallowed, since no caller waits on this task; the stale
            // cache stays in place.
            LOG.warn("Cannot update all node packages", e);
          }
          finally {
            // Released in finally so that a failed download does not block later updates.
            myUpdateLock.unlock();
          }
        }
      });
    }
    else {
      LOG.info("Async update was skipped, because another update is in progress");
    }
  }

  @NotNull
  private static NodePackageNames readPackageNamesFile(@NotNull final File allPackageNamesFile,
                                                       final boolean gzipped) throws IOException {
    // gzipped is true only for the downloaded temporary file; the cache itself is stored as plain
    // JSON.
    final JsonReader reader = newJsonReader(allPackageNamesFile, gzipped);
    final NodePackageNames nodePackageNames;
    try {
      nodePackageNames = doReadPackages(reader, allPackageNamesFile);
    }
    finally {
      closeSilently(reader);
    }
    return nodePackageNames;
  }

  @NotNull
  private static JsonReader newJsonReader(@NotNull final File allPackagesJsonFile, final boolean gzipped)
    throws IOException {
    // A 128 KiB buffer, because the package list is large and is read token by token.
    InputStream inputStream = new BufferedInputStream(new FileInputStream(allPackagesJsonFile), 128 * 1024);
    if (gzipped) {
      try {
        // The GZIPInputStream constructor reads the gzip header and throws on input that is not
        // gzip. The file stream is then closed here, since no reader owns it yet.
        inputStream = new GZIPInputStream(inputStream);
      }
      catch (IOException e) {
        closeSilently(inputStream);
        throw e;
      }
    }
    final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, Charsets.UTF_8));
    return reader;
  }

  @NotNull
  private static NodePackageNames doReadPackages(@NotNull final JsonReader reader,
                                                 @NotNull final File jsonFile) throws IOException {
    reader.beginObject();
    // The file's modification time stands in when _updated is absent or unparsable.
    long generationTimeMillis = jsonFile.lastModified();
    List<String> names = null;
    while (reader.hasNext()) {
      final String key = reader.nextName();
      if ("_updated".equals(key)) {
        final String generatedDateStr = reader.nextString();
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
          Date date = format.parse(generatedDateStr);
          generationTimeMillis = date.getTime();
        }
        catch (ParseException e) {
          LOG
            .warn(String.format("Cannot parse generation date '%s' as '%s'", generatedDateStr, DATE_FORMAT),
                  e);
        }
      }
      else if ("_total_package_count".equals(key)) {
        // The count itself is discarded; the key only starts a fresh list, which grows as names
        // arrive.
        reader.nextInt();
        names = ContainerUtil.newArrayList();
      }
      else if ("package_names".equals(key)) {
        if (names == null) {
          LOG.warn("Package count not specified");
          // A file without the count is still accepted; only a warning is logged.
          names = ContainerUtil.newArrayList();
        }
        reader.beginArray();
        while (reader.hasNext()) {
          names.add(reader.nextString());
        }
        reader.endArray();
      }
      else {
        // Unknown keys are skipped, so extra top-level fields do not break parsing.
        reader.skipValue();
      }
    }
    reader.endObject();

    // An empty or absent list counts as a failure, so callers download rather than cache or return
    // nothing.
    if (names == null || names.size() == 0) {
      throw new IOException("No packages found inside " + jsonFile.getAbsolutePath());
    }

    final NodePackageNames packageNames = new NodePackageNames(generationTimeMillis, names);
    return packageNames;
  }

  private static void closeSilently(@NotNull final Closeable closeable) {
    try {
      closeable.close();
    }
    catch (IOException ioe) {
      // A failure to close is only logged, so it cannot replace the result or an exception already
      // thrown.
      LOG.warn("Cannot close stream", ioe);
    }
  }

  public static void logOutdated(@NotNull final NodePackageNames names) throws IOException {
    final double pastDays =
      (System.currentTimeMillis() - names.getGenerationTimeMillis()) / (1.0 * TimeUnit.DAYS.toMillis(1L));
    LOG.warn(String.format("Node package names were generated %.2f days ago", pastDays));
  }

  @NotNull
  private static NodePackageNames updateSync() throws IOException {
    try {
      // A temporary file, so the cache is rewritten only after the download parses and proves
      // valid.
      final File gzippedJson = FileUtil.createTempFile("intellij-all-node-package-names-json", ".gzip");
      downloadAndLog(address("nodejs.packageNames.url", "NODEJS_PACKAGE_NAMES_URL", ALL_NODE_PACKAGE_NAMES_URL), gzippedJson);
      final NodePackageNames packageNames = readPackageNamesFile(gzippedJson, true);
      FileUtil.delete(gzippedJson);

      // An outdated download is not cached; control falls through to the registry fallback.
      if (packageNames.isValid()) {
        writePackageNamesWithLock(packageNames);
        return packageNames;
      }
      else {
        logOutdated(packageNames);
      }
    }
    catch (IOException e) {
      // Any IOException from the primary path, including a parse failure, leads to the fallback.
      // Failures in the fallback propagate to the caller.
      LOG.warn("Cannot update all package names", e);
    }
    final File allNpmRegistryFile = FileUtil.createTempFile("intellij-all-npm-registry", ".json");
    downloadAndLog(address("nodejs.npmRegistryAll.url", "NODEJS_NPM_REGISTRY_ALL_URL", NPM_REGISTRY_ALL_URL), allNpmRegistryFile);
    final List<String> names = extractNames(allNpmRegistryFile);
    FileUtil.delete(allNpmRegistryFile);
    // The registry listing supplies no generation time that is read here (its _updated key is
    // skipped in extractNames), so the current time is stamped instead.
    final NodePackageNames registryPackageNames = new NodePackageNames(System.currentTimeMillis(), names);
    writePackageNamesWithLock(registryPackageNames);
    return registryPackageNames;
  }

  /** The address set by the system property, else by the environment variable, else the default; e.g. a server on this machine. */
  private static String address(@NotNull String property, @NotNull String envVariable, @NotNull String defaultUrl) {
    // A property that is set wins even when empty, because getProperty uses the default only when
    // the key is absent.
    return System.getProperty(property, System.getenv().getOrDefault(envVariable, defaultUrl));
  }

  private static void downloadAndLog(@NotNull final String url,
                                     @NotNull final File file) throws IOException {
    LOG.info("Downloading " + url + " to " + file.getAbsolutePath() + " ...");
    final long startTimeMillis = System.currentTimeMillis();
    DownloadUtil.downloadAtomically(null, url, file);
    // The time logged is wall-clock time for the whole download.
    LOG.info(String.format("%s downloaded in %d ms", url, System.currentTimeMillis() - startTimeMillis));
  }

  private static List<String> extractNames(@NotNull final File jsonFile) throws IOException {
    final long startTimeMillis = System.currentTimeMillis();
    final List<String> names = ContainerUtil.newArrayList();
    // The registry listing is streamed through a 64 KiB buffer and parsed token by token; only the
    // extracted names are kept in the list.
    final JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), Charsets.UTF_8), 64 * 1024));
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        final String key = reader.nextName();
        // The key is compared ignoring case, and every other top-level key is treated as a package
        // entry object.
        if ("_updated".equalsIgnoreCase(key)) {
          reader.skipValue();
        }
        else {
          final String name = readPackageName(reader);
          // An entry without a name field is skipped with a warning; its key is never used in its
          // place.
          if (name == null) {
            LOG.warn("Cannot parse info for node package '" + key + "'");
            continue;
          }
          names.add(name);
        }
      }
      reader.endObject();

      LOG.info(String.format("%d package names extracted in %d ms", names.size(),
                             System.currentTimeMillis() - startTimeMillis));
    }
    finally {
      reader.close();
    }
    return names;
  }

  @Nullable
  private static String readPackageName(@NotNull final JsonReader reader) throws IOException {
    reader.beginObject();
    String name = null;
    while (reader.hasNext()) {
      final String key = reader.nextName();
      if ("name".equals(key)) {
        // If name appears more than once, the last value wins; all other fields are skipped.
        name = reader.nextString();
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return name;
  }

  private static void writePackageNamesWithLock(@NotNull final NodePackageNames packageNames) throws IOException {
    synchronized (JSON_FILE_LOCK) {
      final File allPackageNamesJsonFile = getAllPackageNamesJsonFile();
      // Creates the nodejs directory under the system path on the first write.
      FileUtil.createParentDirs(allPackageNamesJsonFile);

      final JsonWriter writer =
        new JsonWriter(new OutputStreamWriter(new FileOutputStream(allPackageNamesJsonFile), Charsets.UTF_8));
      try {
        writer.setIndent(" ");

        writer.beginObject();
        final DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        // Written with DATE_FORMAT, so doReadPackages restores the same generation time and
        // isValid judges the real age.
        writer.name("_updated").value(df.format(new Date(packageNames.getGenerationTimeMillis())));
        // Written before package_names because doReadPackages uses this key to start its list and
        // warns when the count is missing.
        writer.name("_total_package_count").value(packageNames.getNames().size());
        writer.name("package_names");
        writer.beginArray();
        for (final String name : packageNames.getNames()) {
          writer.value(name);
        }
        writer.endArray();
        writer.endObject();
      }
      finally {
        // Closing flushes the buffered writer; without it the file could be left incomplete.
        writer.close();
      }
    }
  }
}
