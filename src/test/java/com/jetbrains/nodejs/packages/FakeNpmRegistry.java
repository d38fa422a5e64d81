package com.jetbrains.nodejs.packages;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** An npm registry on 127.0.0.1 serving packages packed here with npm pack; npm of the tests is pointed at it. */
public final class FakeNpmRegistry implements AutoCloseable {
  private final HttpServer myServer;
  /**
   * Maps a request path such as "/test-pkg" to its body; a concurrent map is used because the
   * server's handler reads it while the test thread keeps adding or replacing entries.
   */
  private final Map<String, byte[]> myResponses = new ConcurrentHashMap<>();

  public FakeNpmRegistry() throws IOException {
    // Port 0 lets the system choose a free port; url reads back the chosen one, so it gives a
    // correct address only after this line.
    myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    myServer.createContext("/", exchange -> {
      // Only the path is matched, so any query string is ignored; an unknown path gets 404, and
      // the length -1 tells the server the response has no body.
      byte[] body = myResponses.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    myServer.start();
    Path npmrc = Path.of("target", "test-npmrc");
    // The npmrc goes to target/test-npmrc relative to the working directory, pointing the registry
    // at this server's root and turning off npm's audit, funding and update-notice requests.
    Files.writeString(npmrc, "registry=" + url("/") + "\naudit=false\nfund=false\nupdate-notifier=false\n");
  }

  public String url(String path) {
    return "http://127.0.0.1:" + myServer.getAddress().getPort() + path;
  }

  public void serve(String path, byte[] body) {
    myResponses.put(path, body);
  }

  /** Packs each version of the package with npm pack in the folder and serves them with their package document. */
  void publish(String name, List<String> versions, Path folder) throws Exception {
    publish(name, versions, folder, "", Map.of());
  }

  /** As above, each version also holding the files and the extra package.json fields (e.g. ,"bin":...). */
  public void publish(String name, List<String> versions, Path folder, String extraFields, Map<String, String> files) throws Exception {
    StringBuilder versionsJson = new StringBuilder();
    for (String version : versions) {
      // Each version is packed from its own folder, e.g. test-pkg-1.0.0 inside the given folder,
      // so versions never share a package.json.
      Path dir = Files.createDirectories(folder.resolve(name + "-" + version));
      String manifest = "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"description\":\"A package for tests\"";
      // extraFields is pasted just before the closing brace, so it has to start with a comma to
      // keep the JSON valid.
      Files.writeString(dir.resolve("package.json"), manifest + extraFields + "}");
      for (Map.Entry<String, String> file : files.entrySet()) {
        // Creates the parent folders of nested file paths first. For a plain file name this makes
        // the package folder itself, which already exists.
        Files.createDirectories(dir.resolve(file.getKey()).getParent());
        Files.writeString(dir.resolve(file.getKey()), file.getValue());
      }
      // npm pack names the tarball name-version.tgz and puts it in the parent folder, which is
      // where it is read back below.
      Process pack = new ProcessBuilder("npm", "pack", "--pack-destination", folder.toString()).directory(dir.toFile())
        .redirectErrorStream(true).start();
      // The merged output is drained before waiting, so a chatty npm cannot block on a full pipe.
      pack.getInputStream().readAllBytes();
      if (pack.waitFor() != 0) {
        throw new IllegalStateException("npm pack failed in " + dir);
      }
      // Tarballs are served at the registry's usual form, e.g. "/test-pkg/-/test-pkg-1.0.0.tgz",
      // and the version entry below links to that full address.
      String tarball = "/" + name + "/-/" + name + "-" + version + ".tgz";
      serve(tarball, Files.readAllBytes(folder.resolve(name + "-" + version + ".tgz")));
      // Each version entry repeats the manifest and extra fields and adds dist.tarball. A comma
      // goes only before the second and later entries, giving {"1.0.0":{...},"2.0.0":{...}}.
      versionsJson.append(versionsJson.length() == 0 ? "" : ",").append('"').append(version).append("\":")
        .append(manifest).append(extraFields).append(",\"dist\":{\"tarball\":\"").append(url(tarball)).append("\"}}");
    }
    // The last version in the list becomes the latest dist-tag, so callers must list versions
    // oldest first; an empty list would throw here.
    String latest = versions.get(versions.size() - 1);
    serve("/" + name, ("{\"name\":\"" + name + "\",\"description\":\"A package for tests\",\"dist-tags\":{\"latest\":\"" + latest
                       + "\"},\"versions\":{" + versionsJson + "}}").getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void close() {
    myServer.stop(0);
  }

  /**
   * The project option comes first, then the given arguments. The result is the exit code, a
   * newline and the printed text, e.g. "0\nstarted: test-pkg\nfinished\n".
   */
  public static String run(Path projectDir, String... args) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    java.io.PrintStream out = new java.io.PrintStream(bytes, true, StandardCharsets.UTF_8);
    int exitCode = host.Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of("--project", projectDir.toString()),
                                                                     java.util.Arrays.stream(args)).collect(Collectors.toList()), out);
    return exitCode + "\n" + bytes.toString(StandardCharsets.UTF_8);
  }
}
