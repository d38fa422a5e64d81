// Stands in for the host IDE's API: the message bus of a project: listeners subscribed to a topic hear what is published on it.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();
  private final List<MessageBus> myChildren = new CopyOnWriteArrayList<>();

  public MessageBus() {
  }

  /** A bus whose subscribers also hear what is published on the parent (the application's bus is a project bus's parent). */
  public MessageBus(MessageBus parent) {
    parent.myChildren.add(this);
  }

  /** Host use: the bus's project closed; it hears its parent no more. */
  public void detachFrom(MessageBus parent) {
    parent.myChildren.remove(this);
  }

  public MessageBusConnection connect() {
    return new MessageBusConnection(this, null);
  }

  public MessageBusConnection connect(Disposable parentDisposable) {
    return new MessageBusConnection(this, parentDisposable);
  }

  /** A listener of the topic's type that hands each call on to the topic's subscribers, in the calling thread. */
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      deliver(topic, method, args);
      return null;
    }));
  }

  List<Object> subscribers(Topic<?> topic) {
    return mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
  }

  private void deliver(Topic<?> topic, java.lang.reflect.Method method, Object[] args) throws ReflectiveOperationException {
    for (Object subscriber : subscribers(topic)) {
      // A throwing subscriber ends delivery in this stub; the host's bus still calls the rest.
      method.invoke(subscriber, args);
    }
    for (MessageBus child : myChildren) {
      child.deliver(topic, method, args);
    }
  }
}
