// Stands in for the host IDE's API: network helpers.
package com.intellij.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class NetUtils {
  private NetUtils() {
  }

  public static int findAvailableSocketPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 0, getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  public static InetAddress getLoopbackAddress() {
    return InetAddress.getLoopbackAddress();
  }
}
