/*
 * Fetches a package's dist-tags over HTTP from the npm registry and caches them per package name
 * in a concurrent map. asyncUpdateAndGetPackageDistTags makes the request on a pooled thread,
 * replaces the cached list on success and settles the returned promise. getCachedPackageDistTags
 * only reads the map and never starts a request. Tags whose value SemVer can't parse are left out.
 */
package com.jetbrains.nodejs.packages;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dist-tags of npm packages (the versions tagged "latest", "next", ...), read from the package's document in the
 * npm registry and kept once read. The registry is the nodejs.npm.registry.url setting (or the NODEJS_NPM_REGISTRY_URL
 * environment variable), the public registry by default.
 */
public class NpmRegistryService {
  private static final Logger LOG = Logger.getInstance(NpmRegistryService.class);

  /**
   * Each successful read replaces a package's whole list, and a failed read leaves the previous
   * list in place.
   */
  private final Map<String, List<Pair<String, SemVer>>> myDistTags = new ConcurrentHashMap<>();

  @NotNull
  public static NpmRegistryService getInstance() {
    return ApplicationManager.getApplication().getService(NpmRegistryService.class);
  }

  /** The tags read before; null when they haven't been. */
  @Nullable
  public List<Pair<String, SemVer>> getCachedPackageDistTags(@NotNull String packageName) {
    return myDistTags.get(packageName);
  }

  /** Reads the tags from the registry on a pooled thread; the promise fails when they can't be read. */
  @NotNull
  public Promise<List<Pair<String, SemVer>>> asyncUpdateAndGetPackageDistTags(@NotNull String packageName) {
    AsyncPromise<List<Pair<String, SemVer>>> promise = new AsyncPromise<>();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        List<Pair<String, SemVer>> distTags = loadDistTags(packageName);
        // The list is cached before the promise resolves, so a handler of the promise already
        // finds it through getCachedPackageDistTags.
        myDistTags.put(packageName, distTags);
        promise.setResult(distTags);
      }
      catch (IOException | RuntimeException e) {
        LOG.warn("Can't read the dist-tags of " + packageName + " from " + getRegistryUrl(), e);
        promise.setError(e);
      }
    });
    return promise;
  }

  @NotNull
  private static List<Pair<String, SemVer>> loadDistTags(@NotNull String packageName) throws IOException {
    // A scoped name's slash is encoded so the name stays one path segment: @types/node is
    // requested as @types%2fnode after the registry address.
    HttpURLConnection connection = (HttpURLConnection)new URL(getRegistryUrl() + "/" + packageName.replace("/", "%2f")).openConnection();
    // This Accept value requests the abbreviated package document, which still includes dist-tags.
    connection.setRequestProperty("Accept", "application/vnd.npm.install-v1+json");
    // Any status other than 200, such as 404 for an unknown package, becomes an IOException. The
    // caller logs it and fails the promise with it.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException(connection.getURL() + " answered " + connection.getResponseCode());
    }
    List<Pair<String, SemVer>> distTags = new ArrayList<>();
    try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
      JsonElement tags = JsonParser.parseReader(reader).getAsJsonObject().get("dist-tags");
      // A missing dist-tags value, or one that is not an object, gives an empty list instead of an
      // error.
      for (Map.Entry<String, JsonElement> tag : tags instanceof JsonObject object ? object.entrySet() : new JsonObject().entrySet()) {
        SemVer version = SemVer.parseFromText(tag.getValue().getAsString());
        if (version != null) {
          distTags.add(Pair.create(tag.getKey(), version));
        }
      }
    }
    return distTags;
  }

  @NotNull
  private static String getRegistryUrl() {
    // The system property takes precedence over the environment variable, which takes precedence
    // over the default. A trailing slash is cut, so joining the package name adds exactly one
    // slash.
    return StringUtil.trimEnd(System.getProperty("nodejs.npm.registry.url", System.getenv().getOrDefault("NODEJS_NPM_REGISTRY_URL", "https://registry.npmjs.org")), "/");
  }
}
