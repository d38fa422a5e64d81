/*
 * Fetches metadata about an npm package by running "npm info <name> --json" with the given Node.js
 * interpreter and npm, then turns the JSON output into a NodePackageInfo. The public load methods
 * time the call and delegate to doLoadPackageInfo. That method runs the process, rejects timeouts,
 * non-zero exits and blank output, parses the text, and can store the raw output in a per-package
 * file under the IDE system path. loadCachedPackageInfo reads that file back through the same
 * parser. Both paths therefore share one streaming JSON reader that keeps only name, description,
 * author, versions, the latest dist-tag and a repository URL.
 */
package com.jetbrains.nodejs.packages;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageUtil {
  private static final Logger LOG = Logger.getInstance(NodePackageUtil.class);

  private static final String[] GIT_PREFIXES = new String[]{"git://", "git@"};
  /**
   * Shared temp directory used as the working directory of every npm process; it stays null when
   * creation fails, and null is then passed to the command-line builder.
   */
  private static final File WORKING_DIR;

  static {
    File workingDir = null;
    try {
      workingDir = FileUtil.createTempDirectory("intellij-npm-info", null, false);
    }
    catch (Exception e) {
      LOG.warn("Can't create temporary directory, working directory won't be specified.");
    }
    WORKING_DIR = workingDir;
  }

  private NodePackageUtil() {}

  @Nullable
  public static NodePackageInfo loadPackageInfo(@NotNull String nodeInterpreterPath,
                                                @NotNull String npmPath,
                                                @NotNull String packageName,
                                                boolean cacheOnFs) throws IOException {
    // Starts as the exception case so the finally block logs it if doLoadPackageInfo throws; it is
    // overwritten only after a normal return.
    long startNano = System.nanoTime();
    LOG.info("Loading node package info for " + packageName + " ...");
    String status = "with exception";
    try {
      NodePackageInfo packageInfo = doLoadPackageInfo(nodeInterpreterPath, npmPath, packageName, cacheOnFs);
      status = packageInfo == null ? "as null" : "successfully";
      return packageInfo;
    }
    finally {
      long durationNano = System.nanoTime() - startNano;
      // Elapsed nanoseconds divided by 1e6 gives milliseconds, e.g. 2,500,000 ns is logged as 2.5
      // ms.
      LOG.info(String.format("Info for %s node package loaded %s in %.1f ms", packageName, status, durationNano / 1e6));
    }
  }

  /**
   * Runs 'npm info' with the npm beside the interpreter.
   */
  @Nullable
  public static NodePackageInfo loadPackageInfo(@NotNull NodeJsLocalInterpreter interpreter,
                                                @NotNull String packageName,
                                                boolean cacheOnFs,
                                                @Nullable ProgressIndicator indicator) throws IOException {
    String interpreterPath = interpreter.getInterpreterSystemDependentPath();
    // npm is located from the interpreter path; when it cannot be found, an IOException is thrown
    // before any command runs.
    String npmPath = new NodeSettings(interpreterPath).getGuessedNpmExePath();
    if (npmPath == null) {
      throw new IOException("Cannot find npm of the Node.js interpreter " + interpreterPath);
    }
    return loadPackageInfo(interpreterPath, npmPath, packageName, cacheOnFs);
  }

  @Nullable
  private static NodePackageInfo doLoadPackageInfo(@NotNull String nodeInterpreterPath,
                                                   @NotNull String npmPath,
                                                   @NotNull String packageName,
                                                   boolean cacheOnFs) throws IOException {
    GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(WORKING_DIR, new File(nodeInterpreterPath), new File(npmPath),
                                                                          Lists.newArrayList("info", packageName, "--json"));
    ProcessOutput output;
    try {
      // 120 seconds becomes 120000 ms, well inside int range, so the cast loses nothing.
      int timeoutMs = (int)TimeUnit.SECONDS.toMillis(120);
      output = CommandLineUtil.execute(commandLine, timeoutMs, null);
    }
    catch (ExecutionException e) {
      throw new IOException(e);
    }
    int exitCode = output.getExitCode();
    // Timeout is checked before the exit code, so a timed-out run is reported as such whatever
    // exit code it has.
    if (output.isTimeout()) {
      throw new IOException("Command '" + commandLine.getCommandLineString() + "' is timed out.");
    }
    else if (exitCode != 0) {
      throw new IOException(
        "FAILED COMMAND: " + commandLine.getCommandLineString() + "\n" +
        "EXIT CODE: " + exitCode + "\n" +
        "STDOUT:\n" + output.getStdout() + "\n" +
        "STDERR:\n" + output.getStderr()
      );
    }
    String stdout = output.getStdout();
    // A zero exit with blank stdout is still treated as an error, since there is nothing to parse.
    if (StringUtil.isEmptyOrSpaces(stdout)) {
      throw new IOException("Got empty stdout, exit code: 0, stderr:\n" + output.getStderr());
    }
    NodePackageInfo info = parsePackageInfo(stdout);
    // Only output that parsed into package info with a name is cached, and a failed write only
    // logs a warning, so the freshly loaded info is still returned.
    if (info != null && cacheOnFs) {
      File cacheFile = getCacheFile(packageName);
      if (cacheFile != null) {
        try {
          // The raw JSON text is stored rather than the parsed object, so loadCachedPackageInfo
          // parses it again with the same parser.
          Files.write(stdout, cacheFile, Charsets.UTF_8);
        }
        catch (IOException e) {
          LOG.warn("Can't cache result of 'npm info " + packageName + "' in " + cacheFile.getAbsolutePath(), e);
        }
      }
    }
    return info;
  }

  @Nullable
  private static File getCacheFile(@NotNull String packageName) {
    File npmInfoDir = new File(PathManager.getSystemPath(),
                               "extLibs" + File.separator + "nodejs" + File.separator + "npm-info-cache");
    // Names containing a slash or backslash get no cache file, so a name is never used as a path
    // below the cache directory; a scoped name like "@scope/pkg" is therefore never cached. Null
    // is also returned when the directory cannot be created.
    if (FileUtil.createDirectory(npmInfoDir) && !packageName.contains("/") && !packageName.contains("\\")) {
      return new File(npmInfoDir, packageName);
    }
    return null;
  }

  @Nullable
  public static NodePackageInfo loadCachedPackageInfo(@NotNull String packageName) {
    File cacheFile = getCacheFile(packageName);
    if (cacheFile != null && cacheFile.isFile()) {
      try {
        String stdout = Files.toString(cacheFile, Charsets.UTF_8);
        return parsePackageInfo(stdout);
      }
      catch (IOException e) {
        LOG.warn("Can't read cached output of 'npm info " + packageName + "'", e);
      }
    }
    return null;
  }

  @Nullable
  public static NodePackageInfo parsePackageInfo(@NotNull String jsonContent) throws IOException {
    JsonReader jsonReader = new JsonReader(new StringReader(jsonContent));
    try {
      // Lenient mode lets the reader accept input that strict JSON parsing would reject.
      jsonReader.setLenient(true);
      return doParsePackageInfo(jsonReader);
    }
    finally {
      // Errors while closing are swallowed, so they cannot replace the parse result or the
      // exception already thrown.
      try {
        jsonReader.close();
      }
      catch (IOException ignored) {}
    }
  }

  @Nullable
  private static NodePackageInfo doParsePackageInfo(@NotNull JsonReader reader) throws IOException {
    // A top-level value that is not an object, such as an array, yields null instead of an error.
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_OBJECT) {
      return null;
    }
    // Defaults used when a key is absent: an empty version list and null for the rest; a null
    // description later becomes an empty string.
    List<String> versions = Collections.emptyList();
    String latestVersion = null;
    String packageName = null;
    String description = null;
    String author = null;
    String repositoryUrl = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("versions".equals(key)) {
        versions = parseVersions(reader);
      }
      else if ("dist-tags".equals(key)) {
        latestVersion = parseLatestVersion(reader);
      }
      else if ("name".equals(key)) {
        packageName = parseString(reader);
      }
      else if ("description".equals(key)) {
        description = parseString(reader);
      }
      else if ("author".equals(key)) {
        author = parseString(reader);
      }
      else if ("repository".equals(key)) {
        repositoryUrl = parseRepositoryUrl(reader);
      }
      else {
        // Unknown keys are skipped whole, including nested objects and arrays, so the reader stays
        // positioned on the next key.
        reader.skipValue();
      }
    }
    reader.endObject();
    // Name is the only required field; without a string "name" the whole result is null.
    return packageName != null
           ? new NodePackageInfo(packageName, StringUtil.notNullize(description), versions, latestVersion, author, repositoryUrl)
           : null;
  }

  /**
   * A non-array value gives an empty list, and non-string entries inside the array are dropped.
   */
  private static List<String> parseVersions(@NotNull JsonReader reader) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_ARRAY) {
      reader.skipValue();
      return Collections.emptyList();
    }
    reader.beginArray();
    List<String> versions = ContainerUtil.newArrayList();
    while (reader.hasNext()) {
      String version = parseString(reader);
      if (version != null) {
        versions.add(version);
      }
    }
    reader.endArray();
    // Reversed so the last listed version comes first, e.g. ["1.0.0","1.1.0","2.0.0"] becomes
    // ["2.0.0","1.1.0","1.0.0"].
    Collections.reverse(versions);
    return versions;
  }

  @Nullable
  private static String parseLatestVersion(@NotNull JsonReader reader) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    reader.beginObject();
    String latest = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("latest".equals(key)) {
        latest = parseString(reader);
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return latest;
  }

  @Nullable
  private static String parseRepositoryUrl(@NotNull JsonReader reader) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    reader.beginObject();
    String url = null;
    String type = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("url".equals(key)) {
        url = parseString(reader);
      }
      else if ("type".equals(key)) {
        type = parseString(reader);
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    if (url == null) {
      return null;
    }
    // A missing or empty type counts as git, so only repositories declaring some other type keep
    // their URL unchanged.
    boolean gitRepo = "git".equals(type) || StringUtil.isEmpty(type);
    if (gitRepo) {
      // turn git:// and git@host:path URLs into browsable http:// URLs
      String gitPrefix = null;
      for (String gp : GIT_PREFIXES) {
        if (url.startsWith(gp)) {
          gitPrefix = gp;
          break;
        }
      }
      if (gitPrefix != null) {
        if (gitPrefix == "git@") {
          int colonInd = url.indexOf(':');
          if (colonInd < 0) {
            return url;
          }
          url = url.substring(0, colonInd) + "/" + url.substring(colonInd + 1);
        }
        url = "http://" + url.substring(gitPrefix.length());
        String gitSuffix = ".git";
        if (url.endsWith(gitSuffix)) {
          url = url.substring(0, url.length() - gitSuffix.length());
        }
      }
    }
    return url;
  }

  @Nullable
  private static String parseString(@NotNull JsonReader reader) throws IOException {
    JsonToken token = reader.peek();
    if (token == JsonToken.STRING) {
      return reader.nextString();
    }
    else {
      reader.skipValue();
      return null;
    }
  }
}
