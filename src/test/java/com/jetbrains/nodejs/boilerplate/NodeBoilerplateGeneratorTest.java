/*
 * Checks the Node.js Boilerplate generator against a local HTTP server. The server plays the
 * repository API and answers from a path-to-bytes map. The tags list names v2 and v1, and only
 * v2's zip is served. The test runs the host's new-project command while capturing standard
 * output, and a headless notification user activates the README link. It then checks the unpacked
 * files and the logged lines. The server and the API URL property are reset in finally and after
 * each test.
 */
package com.jetbrains.nodejs.boilerplate;

import com.intellij.notification.Notification;
import com.sun.net.httpserver.HttpServer;
import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.event.HyperlinkEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The boilerplate generator unpacks the newest tag of its repository, served on 127.0.0.1, into the new project; its notification's link opens README.md. */
class NodeBoilerplateGeneratorTest {
  @AfterEach
  void clearSettings() {
    System.clearProperty("github.api.url");
  }

  @Test
  void createsTheProjectFromTheNewestTagsZip(@TempDir Path folder) throws IOException {
    // A concurrent map, since the server's handler reads it on the server's thread while the test
    // thread fills it.
    Map<String, byte[]> responses = new java.util.concurrent.ConcurrentHashMap<>();
    // Port 0 lets the system pick a free port, which is read back for the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = responses.get(exchange.getRequestURI().getPath());
      // A path with no entry gets 404 with length -1, meaning no body; a known path gets 200 with
      // its exact length.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The generator's API calls go to this base URL, so the tags request lands on the local
      // server.
      System.setProperty("github.api.url", base);
      // v2 is listed first; only its zip has a response, so the generator must fetch v2's archive
      // to find server.js.
      responses.put("/repos/sample-author/node-boilerplate/tags", ("[{\"name\":\"v2\",\"zipball_url\":\"" + base + "/v2.zip\"},"
                                                                  + "{\"name\":\"v1\",\"zipball_url\":\"" + base + "/v1.zip\"}]").getBytes(StandardCharsets.UTF_8));
      // The entries sit under a node-boilerplate-v2 top folder, yet server.js is expected at the
      // project root, so the top folder is dropped when unpacking.
      responses.put("/v2.zip", zip(Map.of("node-boilerplate-v2/server.js", "console.log('v2')", "node-boilerplate-v2/README.md", "# v2")));

      Path project = folder.resolve("app");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
      // When a notification arrives, its link is activated with the README path, as a click would
      // do.
      Notification.setHeadlessUser(n -> n.getListener().hyperlinkUpdate(n, new HyperlinkEvent(n, HyperlinkEvent.EventType.ACTIVATED, null, project.resolve("README.md").toString())));
      int exitCode;
      try {
        // The host runs in-process with this folder as the project and prints to the captured
        // stream.
        exitCode = Launcher.run(List.of("--project", folder.toString(), "new-project", "Node.js Boilerplate", project.toString()), System.out);
      }
      finally {
        // The console and the notification user are restored even if the run throws.
        System.setOut(stdout);
        Notification.setHeadlessUser(null);
      }
      String output = bytes.toString(StandardCharsets.UTF_8);
      assertEquals(0, exitCode, output);
      assertEquals("console.log('v2')", Files.readString(project.resolve("server.js")));
      // The notification's text links README.md by its full path, and activating the link opens it
      // in the editor.
      assertTrue(output.contains("see <a href='" + project.resolve("README.md") + "'>README.md</a>"), output);
      assertTrue(output.contains("Opened in the editor: " + project.resolve("README.md")), output);
      // The log must end with README.md created before server.js.
      assertTrue(output.endsWith("created README.md\ncreated server.js\n"), output);
    }
    finally {
      // stop(0) closes the server without waiting for open exchanges.
      server.stop(0);
    }
  }

  /**
   * Builds a zip in memory with one entry per map item, each UTF-8 encoded; the stream is closed
   * before the bytes are read so the archive is complete.
   */
  private static byte[] zip(Map<String, String> files) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, String> file : files.entrySet()) {
        out.putNextEntry(new ZipEntry(file.getKey()));
        out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }
}
