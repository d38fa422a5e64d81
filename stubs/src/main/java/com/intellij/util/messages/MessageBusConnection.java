// Stands in for the host IDE's API: a connection to the message bus; its subscriptions end when its parent is disposed.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

public class MessageBusConnection {
  private final MessageBus myBus;
  private final Disposable myParent;

  MessageBusConnection(MessageBus bus, Disposable parent) {
    myBus = bus;
    myParent = parent;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    myBus.subscribers(topic).add(handler);
    if (myParent != null) {
      Disposer.register(myParent, () -> myBus.subscribers(topic).remove(handler));
    }
  }
}
