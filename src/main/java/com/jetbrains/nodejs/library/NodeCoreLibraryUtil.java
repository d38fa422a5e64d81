/*
 * Loads the Node.js core module names from a JSON array bundled as a class resource and caches
 * them in a static field on first request. getCoreModuleNames calls parse, which opens the
 * resource and passes the stream to doParse to read the string elements. A missing resource or
 * read error is logged and yields an empty list, so callers never receive null.
 */
package com.jetbrains.nodejs.library;

import com.google.common.collect.ImmutableList;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreLibraryUtil {
  private static final Logger LOG = Logger.getInstance(NodeCoreLibraryUtil.class);

  private static final String FILE_NAME = "node-core-modules-list.json";
  /**
   * Null until the first getCoreModuleNames call stores an immutable copy; later calls see it
   * non-null and skip reading the resource.
   */
  private static List<String> CORE_MODULES_NAMES;

  @NotNull
  public static List<String> getCoreModuleNames() {
    List<String> list = CORE_MODULES_NAMES;
    if (list == null) {
      try {
        list = parse();
      }
      catch (IOException e) {
        LOG.error("Failed to list core modules", e);
      }
      // Null here only after the caught IOException; caching an empty list means a missing or
      // unreadable resource is not read again on later calls.
      if (list == null) {
        list = Collections.emptyList();
      }
      CORE_MODULES_NAMES = ImmutableList.copyOf(list);
    }
    return list;
  }

  @Nullable
  private static List<String> parse() throws IOException {
    InputStream inputStream = NodeCoreLibraryUtil.class.getResourceAsStream(FILE_NAME);
    // A relative name is resolved against this class's package.
    if (inputStream == null) {
      throw new IOException("NodeJS plugin installation is possibly broken. Cannot find " + FILE_NAME);
    }
    try {
      return doParse(inputStream);
    }
    finally {
      // Closing in finally releases the stream whether doParse returns or throws; a close failure
      // is only logged so it does not replace doParse's result or exception.
      try {
        inputStream.close();
      }
      catch (IOException e) {
        LOG.error("Failed to close stream", e);
      }
    }
  }

  @NotNull
  private static List<String> doParse(InputStream inputStream) throws IOException {
    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, CharsetToolkit.UTF8_CHARSET));
    reader.beginArray();
    List<String> list = ContainerUtil.newArrayList();
    while (reader.hasNext()) {
      JsonToken token = reader.peek();
      // Non-string elements are skipped whole, e.g. ["fs", 1, {"a": 2}, "path"] yields [fs, path];
      // beginArray fails if the top-level value is not an array.
      if (token == JsonToken.STRING) {
        list.add(reader.nextString());
      }
      else {
        reader.skipValue();
      }
    }
    reader.endArray();
    return list;
  }
}
