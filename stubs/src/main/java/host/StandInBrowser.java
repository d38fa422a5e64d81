// Stands in for the host IDE's far end: a browser page (with the IDE's extension) reached over the Chrome DevTools protocol.
// It records each message it gets and answers with what it was given for the message's method: first the events, then the
// result ({} when it was given none).
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class StandInBrowser {
  private final JsonObject myAnswers;
  private final PrintStream myOut;
  private final List<JsonObject> myReceived = new ArrayList<>();
  private final List<String> myUndelivered = new ArrayList<>();
  private Consumer<String> myDebugger;

  /** The answers by method name: {"result": {...}, "events": [{"method": ..., "params": {...}}, ...]}; each received message is printed to out when given. */
  public StandInBrowser(JsonObject answers, PrintStream out) {
    myAnswers = answers;
    myOut = out;
  }

  /** The debugger's side of the connection: where the page's messages go. */
  public void connect(Consumer<String> debugger) {
    List<String> undelivered;
    synchronized (this) {
      myDebugger = debugger;
      undelivered = new ArrayList<>(myUndelivered);
      myUndelivered.clear();
    }
    undelivered.forEach(debugger);
  }

  /** A message from the debugger. */
  public void receive(String text) {
    JsonObject message = JsonParser.parseString(text).getAsJsonObject();
    synchronized (this) {
      myReceived.add(message);
      notifyAll();
    }
    if (myOut != null) {
      myOut.println("browser <- " + text);
    }
    String method = message.get("method").getAsString();
    JsonObject answer = myAnswers.has(method) ? myAnswers.getAsJsonObject(method) : new JsonObject();
    JsonArray events = answer.getAsJsonArray("events");
    if (events != null) {
      events.forEach(event -> send(event.toString()));
    }
    JsonObject reply = new JsonObject();
    reply.add("id", message.get("id"));
    JsonElement error = answer.get("error");
    if (error != null) {
      reply.add("error", error);
    }
    else {
      // A method without an answer gets an empty result, where Chrome replies with an error for a
      // method it does not know.
      reply.add("result", answer.has("result") ? answer.get("result") : new JsonObject());
    }
    send(reply.toString());
  }

  /** An event of the page, as it happens. */
  public void sendEvent(String method, JsonObject params) {
    JsonObject event = new JsonObject();
    event.addProperty("method", method);
    event.add("params", params);
    send(event.toString());
  }

  private void send(String text) {
    Consumer<String> debugger;
    synchronized (this) {
      debugger = myDebugger;
      if (debugger == null) {
        myUndelivered.add(text);
        return;
      }
    }
    debugger.accept(text);
  }

  public synchronized List<JsonObject> getReceived() {
    return new ArrayList<>(myReceived);
  }

  /** The messages received with the method. */
  public synchronized List<JsonObject> getReceived(String method) {
    return myReceived.stream().filter(m -> m.get("method").getAsString().equals(method)).toList();
  }

  /** Waits until a message with the method has been received, and gives the last one; null after the timeout. */
  public synchronized JsonObject waitFor(String method, long timeoutMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (getReceived(method).isEmpty() && System.currentTimeMillis() < deadline) {
      wait(Math.max(1, deadline - System.currentTimeMillis()));
    }
    List<JsonObject> received = getReceived(method);
    return received.isEmpty() ? null : received.get(received.size() - 1);
  }
}
