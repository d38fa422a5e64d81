/*
 * Connects the debugger to a V8 VM listening on a local port. connect keeps polling until the
 * socket accepts, creates a standalone VM and attaches the debug event listener. It stops when the
 * connection is closed or the VM reports an unsupported version. Once onDisconnected has run,
 * getJavascriptVm returns null, so callers stop using the dead VM.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.chromeConnector.connection.impl.ChromeConnectionManagerImpl;
import com.intellij.chromeConnector.connection.impl.V8ConnectionImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.chromium.sdk.BrowserFactory;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.StandaloneVm;
import org.chromium.sdk.UnsupportedVersionException;

public class NodeJSConnection extends V8ConnectionImpl {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.debug.NodeJSConnection");

  private StandaloneVm myStandaloneVm;
  private final int myPort;
  private InetSocketAddress myAddress;
  /**
   * This field is volatile so the flag set in onDisconnected is seen by every thread that calls
   * getJavascriptVm.
   */
  private volatile boolean myDisconnected;

  public NodeJSConnection(final int port) {
    myPort = port;
    myAddress = new InetSocketAddress("127.0.0.1", port);
  }

  public void open() {
    startProcessing();
  }

  @Override
  protected boolean connect() throws InterruptedException{
    String address = "127.0.0.1:" + myPort;
    setStatus(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to " + address);
    // An IOException while creating or attaching is only logged and the loop retries after a 500
    // ms sleep. An unsupported version ends the attempt with CONNECTION_FAILED and a false result.
    while (!myClosed.get()) {
      if (ChromeConnectionManagerImpl.canConnectToSocket(myPort)) {
        LOG.debug("Socket " + address + " is available");
        try {
          myStandaloneVm = BrowserFactory.getInstance().createStandalone(myAddress, null);
          myStandaloneVm.attach(getDebugEventListener());
          break;
        }
        catch (IOException e) {
          LOG.debug(e);
        }
        catch (UnsupportedVersionException e) {
          setStatus(ConnectionStatus.CONNECTION_FAILED, "Unsupported version: " + e.getMessage());
          return false;
        }
      }
      Thread.sleep(500);
    }
    setStatus(ConnectionStatus.CONNECTED, "Connected to " + address);
    return true;
  }

  @Override
  protected void onClosed() {
  }


  protected JavascriptVm getJavascriptVm() {
    // The VM reference is kept after disconnection but is hidden behind the flag.
    return myDisconnected ? null : myStandaloneVm;
  }

  @Override
  protected void onDisconnected() {
    myDisconnected = true;
    LOG.debug("DebugEventListener.disconnected");
  }
}
