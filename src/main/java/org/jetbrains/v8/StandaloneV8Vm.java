package org.jetbrains.v8;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.chromeConnector.connection.DebugEventListener;
import com.intellij.ide.browsers.LocalFileUrl;
import com.intellij.openapi.util.AsyncResult;
import com.jetbrains.javascript.debugger.Breakpoint;
import com.jetbrains.javascript.debugger.Script;
import com.jetbrains.javascript.debugger.SuspendContext;
import com.jetbrains.javascript.debugger.Vm;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The V8 VM of an old node (up to 7) started with --debug or --debug-brk, reached over its debugger protocol: it tells
 * the listener where the VM stopped and when the connection ended, and lets the VM run on.
 */
public class StandaloneV8Vm extends StandaloneHeadlessV8Vm implements Vm {
  /** Tries 20 times, 250 ms apart, when asked to retry: node may not listen yet right after it was started. */
  private static final int CONNECT_ATTEMPTS = 20;
  /**
   * 20 attempts with 19 waits between them: about 4.75 s of sleeping before giving up.
   */
  private static final long CONNECT_RETRY_DELAY_MS = 250;

  private final DebugEventListener myListener;
  /** Counted down when the VM answers "disconnect" or the connection ends. */
  private final CountDownLatch myDisconnectAnswered = new CountDownLatch(1);
  @Nullable private final FrameSourceLineCorrector myFrameSourceLineCorrector;

  private StandaloneV8Vm(@NotNull DebugEventListener listener, @Nullable FrameSourceLineCorrector frameSourceLineCorrector) {
    myListener = listener;
    myFrameSourceLineCorrector = frameSourceLineCorrector;
  }

  /**
   * Connects to the VM at the address, again for a while as long as nothing listens there when retry is set; done with
   * the VM, whose events then go to the listener, or rejected with the reason it could not connect.
   */
  @NotNull
  public static AsyncResult<StandaloneV8Vm> connect(@NotNull InetSocketAddress address,
                                                    @NotNull DebugEventListener listener,
                                                    @Nullable FrameSourceLineCorrector frameSourceLineCorrector,
                                                    boolean retry) {
    AsyncResult<StandaloneV8Vm> result = new AsyncResult<>();
    // Made before connecting, so the background task can hand it to the result.
    StandaloneV8Vm vm = new StandaloneV8Vm(listener, frameSourceLineCorrector);
    inBackground(() -> {
      try {
        // Without retry there is one attempt.
        vm.connect(address, retry ? CONNECT_ATTEMPTS : 1);
      }
      catch (IOException e) {
        result.reject(e.getMessage());
        return null;
      }
      // Done before any event is read, so the caller has the VM before the first stop reaches the
      // listener.
      result.setDone(vm);
      // Runs on this background thread until the connection ends.
      vm.processEvents();
      return null;
    });
    return result;
  }

  private void connect(@NotNull InetSocketAddress address, int attempts) throws IOException {
    for (int attempt = 1; ; attempt++) {
      try {
        connect(address);
        return;
      }
      catch (ConnectException e) {
        // Only a refused connection is retried; any other I/O error ends connecting at once.
        if (attempt == attempts) {
          throw e;
        }
      }
      try {
        Thread.sleep(CONNECT_RETRY_DELAY_MS);
      }
      catch (InterruptedException e) {
        // An interrupt becomes an IOException, so the result is rejected.
        throw new InterruptedIOException("Connecting was interrupted");
      }
    }
  }

  /**
   * Reads the VM's messages until the connection ends; each stop ("break" event) goes to the listener. A VM holds back
   * its events until it gets a request, so it is first asked its version: one that waits at its start (--debug-brk) then
   * reports that stop.
   */
  private void processEvents() {
    request("version");
    try {
      while (true) {
        String body = readMessage();
        // A message without Content-Length has an empty body and is skipped.
        if (body.isEmpty()) {
          continue;
        }
        JsonObject message = JsonParser.parseString(body).getAsJsonObject();
        // Only break events and the disconnect response are acted on; other messages are ignored.
        if ("event".equals(getString(message, "type")) && "break".equals(getString(message, "event"))) {
          myListener.suspended(createSuspendContext(message.getAsJsonObject("body")));
        }
        else if ("response".equals(getString(message, "type")) && "disconnect".equals(getString(message, "command"))) {
          myDisconnectAnswered.countDown();
        }
      }
    }
    catch (IOException ignored) {
      // the connection ended
    }
    // Also counted down when the connection ends, so detach does not wait the full second; a
    // second countDown does nothing.
    myDisconnectAnswered.countDown();
    myListener.disconnected();
  }

  @NotNull
  private SuspendContext createSuspendContext(@NotNull JsonObject body) {
    JsonObject scriptObject = body.getAsJsonObject("script");
    String name = getString(scriptObject, "name");
    // A script without a name gets a null URL.
    Script script = new Script(name == null ? null : new LocalFileUrl(name), Script.Type.NORMAL, scriptObject.get("lineOffset").getAsInt());
    int reportedLine = body.get("sourceLine").getAsInt();
    int line = myFrameSourceLineCorrector == null
               ? reportedLine
               : myFrameSourceLineCorrector.correct(reportedLine, script, getString(body, "sourceLineText"));
    return new SuspendContext() {
      @Override
      public Script getScript() {
        return script;
      }

      @Override
      public int getLine() {
        return line;
      }

      /** This client sets no breakpoints, so none of the VM's own (such as --debug-brk's) is one of them. */
      @Override
      public List<Breakpoint> getBreakpointsHit() {
        return List.of();
      }
    };
  }

  @Override
  public void resume() {
    request("continue");
  }

  /**
   * Tells the VM that the debugger goes (it then runs on) and closes the connection once the VM has answered (for a
   * second at most): an old node ends with an error when it answers on a connection that the debugger has ended.
   */
  @Override
  public void detach() {
    request("disconnect");
    try {
      // Closes after at most a second, answered or not.
      myDisconnectAnswered.await(1, TimeUnit.SECONDS);
    }
    catch (InterruptedException e) {
      // The interrupt status is kept and the connection still closed.
      Thread.currentThread().interrupt();
    }
    try {
      close();
    }
    catch (IOException ignored) {
      // already closed
    }
  }

  private void request(@NotNull String command) {
    try {
      sendRequest(command, null);
    }
    catch (IOException ignored) {
      // the connection has ended; the listener hears of it from processEvents
    }
  }

  @Nullable
  private static String getString(@NotNull JsonObject object, @NotNull String name) {
    // An absent or non-primitive value gives null, e.g. an object under "script".
    return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
  }
}
