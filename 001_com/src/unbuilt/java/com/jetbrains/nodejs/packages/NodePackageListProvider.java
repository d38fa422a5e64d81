/*
 * Supplies the list of Node package names as RepoPackage entries, read from a JSON cache file
 * under the IDE system directory. provide reads the cache; when the file is missing or cannot be
 * parsed, it downloads a fresh list synchronously while holding myUpdateLock. When the cached list
 * parses but isValid() is false, the list is returned as is and a background refresh is started. A
 * refresh first tries a gzipped prebuilt name list, then falls back to the npm registry's full
 * listing and pulls each entry's name out of it, and in both cases rewrites the cache. FILE_LOCK
 * serializes reading and writing the cache file, and myUpdateLock keeps refreshes from
 * overlapping.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.RepoPackage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageListProvider {
  private static final Logger LOG = Logger.getInstance(NodePackageListProvider.class);
  private static final NodePackageListProvider INSTANCE = new NodePackageListProvider();
  /**
   * Used both to write "_updated" and to parse it back, so the writer and the reader must keep the
   * same pattern; the Z part is a numeric zone offset such as +0000.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss Z";
  private static final String ALL_NODE_PACKAGE_NAMES_URL = "http://download.jetbrains.com/idea/nodejs/all-node-package-names-json.gzip";
  private static final String NPM_REGISTRY_ALL_URL = "http://registry.npmjs.org/-/all";
  /**
   * Static monitor held for the whole of a cache parse or cache write, so a read in this class
   * never runs while a write is in progress.
   */
  private static final Object FILE_LOCK = new Object();

  /**
   * Held for the whole of any download-and-write. updateAsync checks it to avoid starting a
   * refresh while another one is running.
   */
  private final ReentrantLock myUpdateLock = new ReentrantLock();

  private NodePackageListProvider() {
  }

  @NotNull
  public static NodePackageListProvider getInstance() {
    return INSTANCE;
  }

  @NotNull
  public List<RepoPackage> provide() throws IOException {
    // This may block on network downloads when no usable cache exists.
    final NodePackageNames packageNames = getAllNodePackageNames();
    return ContainerUtil.map(packageNames.getNames(), new Function<String, RepoPackage>() {
      @Override
      public RepoPackage fun(String name) {
        // Only the name is known here, so the other two arguments are left null.
        return new RepoPackage(name, null, null);
      }
    });
  }

  @NotNull
  private NodePackageNames getAllNodePackageNames() throws IOException {
    File allPackageNamesFile = getAllPackageNamesJsonFile();
    NodePackageNames names = readPackageNamesFileWithLock(allPackageNamesFile);
    if (names == null) {
      // The timestamp is taken before waiting on the lock. If another thread writes the cache
      // while this one waits, the timestamp changes (for example, from 0 for a missing file to a
      // real time) and the fresh file is reread instead of downloaded again.
      long beforeLastModified = allPackageNamesFile.lastModified();
      myUpdateLock.lock();
      try {
        if (beforeLastModified != allPackageNamesFile.lastModified()) {
          names = readPackageNamesFileWithLock(allPackageNamesFile);
        }
        if (names == null) {
          try {
            // There is no cached list to fall back on, so the failure is logged and rethrown to
            // provide's caller.
            names = updateSync();
          }
          catch (IOException e) {
            LOG.warn("Cannot update all node packages synchronously", e);
            throw e;
          }
        }
      }
      finally {
        myUpdateLock.unlock();
      }
    }
    else {
      // A readable list that fails isValid() is still returned at once; the background refresh
      // only benefits later calls.
      if (!names.isValid()) {
        logOutdated(names);
        updateAsync();
      }
    }
    return names;
  }

  @Nullable
  private static NodePackageNames readPackageNamesFileWithLock(@NotNull File allPackageNamesJsonFile) {
    synchronized (FILE_LOCK) {
      // A missing file gives null, and so does a parse error after it is logged; either way the
      // caller takes the download path.
      if (allPackageNamesJsonFile.isFile()) {
        try {
          long startTimeMillis = System.currentTimeMillis();
          LOG.info("Parsing node package names from " + allPackageNamesJsonFile.getAbsolutePath() + " ...");
          // The cache is stored as plain JSON, while the downloaded list is gzipped.
          NodePackageNames packageNames = readPackageNamesFile(allPackageNamesJsonFile, false);
          LOG.info(String.format("Parsing done in %s ms", System.currentTimeMillis() - startTimeMillis));
          return packageNames;
        }
        catch (IOException e) {
          LOG.warn("Cannot parse " + allPackageNamesJsonFile.getAbsolutePath(), e);
        }
      }
      return null;
    }
  }

  @NotNull
  private static File getAllPackageNamesJsonFile() {
    return new File(PathManager.getSystemPath(), "extLibs" + File.separator + "nodejs" + File.separator + "all-node-package-names.json");
  }

  private void updateAsync() {
    // This check does not take the lock. A queued task still acquires the lock in run, so it waits
    // behind any update already in progress rather than overlapping it.
    if (!myUpdateLock.isLocked()) {
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          LOG.info("Updating all node package names asynchronously ...");
          myUpdateLock.lock();
          try {
            // No caller waits on this task, so any exception is only logged.
            updateSync();
          }
          catch (Exception e) {
            LOG.warn("Cannot update all node packages", e);
          }
          finally {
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
  private static NodePackageNames readPackageNamesFile(@NotNull File allPackageNamesFile, boolean gzipped) throws IOException {
    JsonReader reader = null;
    boolean ok = false;
    try {
      reader = createReader(allPackageNamesFile, gzipped);
      reader.beginObject();
      // 0 means no usable "_updated" value was read; after parsing it is replaced by the file's
      // modification time.
      long generationTimeMillis = 0;
      List<String> packageNameList = null;
      // The known keys are handled in whatever order they appear in the object.
      while (reader.hasNext()) {
        String key = reader.nextName();
        if ("_updated".equals(key)) {
          String generatedDateStr = reader.nextString();
          SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
          try {
            Date date = format.parse(generatedDateStr);
            generationTimeMillis = date.getTime();
          }
          catch (ParseException e) {
            // generationTimeMillis stays 0 here, which triggers the modification-time fallback
            // below.
            LOG.warn("Cannot parse actual generation date, using file creation time instead", e);
          }
        }
        else if ("_total_package_count".equals(key)) {
          int totalPackageCount = reader.nextInt();
          // The capacity is bounded by the file length in bytes and by 0. For example, a count of
          // 900000 in a 5000000-byte file gives 900000, a count of 2000000000 gives 5000000, and a
          // negative count gives 0.
          int initialCapacity = (int)Math.max(0L, Math.min((long)totalPackageCount, allPackageNamesFile.length()));
          packageNameList = ContainerUtil.newArrayListWithCapacity(initialCapacity);
        }
        else if ("package_names".equals(key)) {
          // packageNameList is still null when "_total_package_count" is absent or comes after the
          // array.
          if (packageNameList == null) {
            LOG.warn("Failed to create array with expected size, creating with unknown size");
            packageNameList = ContainerUtil.newArrayList();
          }
          reader.beginArray();
          while (reader.hasNext()) {
            packageNameList.add(reader.nextString());
          }
          reader.endArray();
        }
      }
      reader.endObject();
      if (generationTimeMillis == 0) {
        generationTimeMillis = allPackageNamesFile.lastModified();
      }
      // An absent or empty list counts as a failure, so callers treat it like an unreadable file.
      if (packageNameList == null || packageNameList.size() == 0) {
        throw new IOException("No packages found inside " + allPackageNamesFile.getAbsolutePath());
      }
      ok = true;
      return new NodePackageNames(generationTimeMillis, packageNameList);
    }
    finally {
      if (reader != null) {
        // On success, an error from close propagates to the caller. On failure, it is only logged,
        // so the exception already in flight is not replaced.
        if (ok) {
          reader.close();
        }
        else {
          try {
            reader.close();
          }
          catch (IOException e) {
            LOG.warn("Cannot close stream", e);
          }
        }
      }
    }
  }

  @NotNull
  private static JsonReader createReader(@NotNull File allPackageNamesFile, boolean gzipped) throws IOException {
    // The gzip decoder, when used, sits on top of a 64 KiB buffered file stream.
    InputStream inputStream = new BufferedInputStream(new FileInputStream(allPackageNamesFile), 65536);
    if (gzipped) {
      inputStream = new GZIPInputStream(inputStream);
    }
    return new JsonReader(new InputStreamReader(inputStream, Charsets.UTF_8));
  }

  public static void logOutdated(@NotNull NodePackageNames names) throws IOException {
    // The age is a fraction of days; for example, a list generated 36 hours ago logs as 1.50.
    double pastDays = ((System.currentTimeMillis() - names.getGenerationTimeMillis()) / (1d * TimeUnit.DAYS.toMillis(1)));
    LOG.warn(String.format("Node package names were generated %.2f days ago", pastDays));
  }

  @NotNull
  private static NodePackageNames updateSync() throws IOException {
    try {
      // The prebuilt gzipped list is tried first. Any IOException, or a list that fails isValid(),
      // falls through to the registry download below.
      File gzippedJson = FileUtil.createTempFile("intellij-all-node-package-names-json", ".gzip");
      downloadAndLog(ALL_NODE_PACKAGE_NAMES_URL, gzippedJson);
      NodePackageNames packageNames = readPackageNamesFile(gzippedJson, true);
      FileUtil.delete(gzippedJson);
      if (packageNames.isValid()) {
        writePackageNamesWithLock(packageNames);
        return packageNames;
      }
      else {
        logOutdated(packageNames);
      }
    }
    catch (IOException e) {
      LOG.warn("Cannot update all package names", e);
    }
    // Errors in this fallback path are not caught and go to the caller.
    File allNpmRegistryFile = FileUtil.createTempFile("intellij-all-npm-registry", ".json");
    downloadAndLog(NPM_REGISTRY_ALL_URL, allNpmRegistryFile);
    List<String> names = extractNames(allNpmRegistryFile);
    FileUtil.delete(allNpmRegistryFile);
    // The registry listing is fetched live, so the current time is used as its generation time.
    NodePackageNames newPackageNames = new NodePackageNames(System.currentTimeMillis(), names);
    writePackageNamesWithLock(newPackageNames);
    return newPackageNames;
  }

  private static void downloadAndLog(@NotNull String url, @NotNull File file) throws IOException {
    LOG.info("Downloading " + url + " to " + file.getAbsolutePath() + " ...");
    long startTimeMillis = System.currentTimeMillis();
    DownloadUtil.downloadAtomically(null, url, file);
    LOG.info(String.format("%s downloaded in %d ms", url, (System.currentTimeMillis() - startTimeMillis)));
  }

  /**
   * Expects a top-level object keyed by package, with each value an object that carries a "name"
   * field. The "_updated" entry, matched ignoring case, is skipped.
   */
  private static List<String> extractNames(@NotNull final File jsonFile) throws IOException {
    long startTimeMillis = System.currentTimeMillis();
    List<String> names = ContainerUtil.newArrayList();
    JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), Charsets.UTF_8), 65536));
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        if ("_updated".equalsIgnoreCase(key)) {
          reader.skipValue();
        }
        else {
          String name = readPackageName(reader);
          // An entry without a name is logged and left out, and the rest of the listing is still
          // read.
          if (name == null) {
            LOG.warn("Cannot parse info for node package '" + key + "'");
          }
          else {
            names.add(name);
          }
        }
      }
      reader.endObject();
      LOG.info(String.format("%d package names extracted in %d ms", names.size(), (System.currentTimeMillis() - startTimeMillis)));
    }
    finally {
      reader.close();
    }
    return names;
  }

  @Nullable
  private static String readPackageName(@NotNull JsonReader reader) throws IOException {
    reader.beginObject();
    String name = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("name".equals(key)) {
        name = reader.nextString();
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return name;
  }

  /**
   * Overwrites the cache in the layout readPackageNamesFile expects. "_total_package_count" is
   * written before "package_names" so the reader can presize its list.
   */
  private static void writePackageNamesWithLock(@NotNull NodePackageNames packageNames) throws IOException {
    synchronized (FILE_LOCK) {
      File allPackageNamesJsonFile = getAllPackageNamesJsonFile();
      FileUtil.createParentDirs(allPackageNamesJsonFile);
      JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(allPackageNamesJsonFile), Charsets.UTF_8));
      try {
        writer.setIndent(" ");
        writer.beginObject();
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        // Formatted in the JVM default zone; the offset written by DATE_FORMAT keeps the value
        // parseable in any zone.
        writer.name("_updated").value(df.format(new Date(packageNames.getGenerationTimeMillis())));
        writer.name("_total_package_count").value(packageNames.getNames().size());
        writer.name("package_names");
        writer.beginArray();
        for (String name : packageNames.getNames()) {
          writer.value(name);
        }
        writer.endArray();
        writer.endObject();
      }
      finally {
        writer.close();
      }
    }
  }
}
