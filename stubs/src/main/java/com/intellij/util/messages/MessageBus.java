// Stands in for the host IDE's API: the message bus of a project; nothing is published on it here.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public class MessageBus {
  public MessageBusConnection connect(Disposable parentDisposable) {
    return new MessageBusConnection();
  }
}
