package org.jetbrains.v8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client without UI of the V8 debugger protocol that old node (up to 7) opens with --debug=PORT: messages are
 * "Content-Length: N" headers, a blank line and N bytes of JSON. It connects and lists the scripts with their sources.
 */
public class StandaloneHeadlessV8Vm {
  private Socket mySocket;
  /**
   * Request counter of this client; the first request gets seq 1.
   */
  private int mySeq;

  public static StandaloneHeadlessV8Vm create() {
    return new StandaloneHeadlessV8Vm();
  }

  /** Connects and reads the agent's "Type: connect" greeting. */
  public Promise<Void> open(@NotNull InetSocketAddress address) {
    return inBackground(() -> {
      connect(address);
      return null;
    });
  }

  /** Connects and reads the agent's "Type: connect" greeting, in the calling thread. */
  protected void connect(@NotNull InetSocketAddress address) throws IOException {
    mySocket = new Socket(address.getHostString(), address.getPort());
    // The greeting is read and dropped, so the next read gets a reply to a request.
    readMessage();
  }

  protected void close() throws IOException {
    mySocket.close();
  }

  /** The scripts the VM has loaded: each one's name and source. */
  public Promise<List<Pair<String, String>>> listScripts() {
    return inBackground(() -> {
      int seq = sendRequest("scripts", "{\"types\":7,\"includeSource\":true}");
      JsonObject response;
      do {
        response = JsonParser.parseString(readMessage()).getAsJsonObject();
      }
      while (!response.has("request_seq") || response.get("request_seq").getAsInt() != seq);
      List<Pair<String, String>> scripts = new ArrayList<>();
      for (JsonElement element : response.getAsJsonArray("body")) {
        JsonObject script = element.getAsJsonObject();
        // Scripts lacking a name or a source are left out.
        if (script.has("name") && script.has("source")) {
          scripts.add(Pair.create(script.get("name").getAsString(), script.get("source").getAsString()));
        }
      }
      // The connection is closed after one listing.
      close();
      return scripts;
    });
  }

  /** Sends a request of the command, with its arguments (a JSON object) unless they are null; gives the request's seq. */
  protected synchronized int sendRequest(@NotNull String command, @Nullable String arguments) throws IOException {
    // Synchronized, so two requests never share a seq or interleave their bytes.
    int seq = ++mySeq;
    send("{\"seq\":" + seq + ",\"type\":\"request\",\"command\":\"" + command + "\""
         + (arguments == null ? "" : ",\"arguments\":" + arguments) + "}");
    return seq;
  }

  private void send(@NotNull String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    OutputStream out = mySocket.getOutputStream();
    // Content-Length counts UTF-8 bytes, not chars: {"a":"é"} is 9 chars but 10 bytes.
    out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  /** Reads one message and gives its body. */
  @NotNull
  protected String readMessage() throws IOException {
    InputStream in = mySocket.getInputStream();
    int length = 0;
    String header;
    while (!(header = readLine(in)).isEmpty()) {
      if (header.startsWith("Content-Length:")) {
        // Without a Content-Length header the length stays 0 and the body is empty; a non-numeric
        // value throws NumberFormatException.
        length = Integer.parseInt(header.substring("Content-Length:".length()).trim());
      }
    }
    // readNBytes gives fewer bytes only when the stream ends.
    return new String(in.readNBytes(length), StandardCharsets.UTF_8);
  }

  @NotNull
  private static String readLine(@NotNull InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    // Lines end at \n and every \r is dropped, so both "\r\n" and "\n" work; an empty line ends
    // the headers.
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        throw new IOException("The V8 debugger closed the connection");
      }
      if (c != '\r') {
        line.write(c);
      }
    }
    return line.toString(StandardCharsets.US_ASCII);
  }

  protected interface IoTask<T> {
    T run() throws IOException;
  }

  @NotNull
  protected static <T> Promise<T> inBackground(@NotNull IoTask<T> task) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    Thread thread = new Thread(() -> {
      try {
        promise.setResult(task.run());
      }
      catch (IOException | RuntimeException e) {
        promise.setError(e);
      }
    }, "V8 debugger client");
    // Daemon, so a blocked read never keeps the JVM running.
    thread.setDaemon(true);
    thread.start();
    return promise;
  }
}
