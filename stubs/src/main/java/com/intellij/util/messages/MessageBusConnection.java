// Stands in for the host IDE's API: a connection to the message bus; subscriptions hear nothing here.
package com.intellij.util.messages;

public class MessageBusConnection {
  public <L> void subscribe(Topic<L> topic, L handler) {
  }
}
