/*
 * An application-level component that keeps the list of remote interpreter data and persists it to
 * nodeRemoteInterpreters.xml. getState writes one interpreter element per entry, tagged with its
 * SDK id, and lets each entry save its own fields into it. loadState replaces the whole list with
 * entries read back the same way. Because the list is copy-on-write, add or delete during getState
 * does not disturb its iteration.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Node.js remote interpreters the user added, saved with the application's settings: each under its SDK id, with its credentials,
 * interpreter path, helpers folder, path mappings and version.
 */
@State(name = "NodeRemoteInterpreters", storages = @Storage("nodeRemoteInterpreters.xml"))
public final class NodeRemoteInterpreters implements PersistentStateComponent<Element> {
  private static final String INTERPRETER = "interpreter";
  private static final String SDK_ID = "SDK_ID";

  /**
   * add does not check for an existing entry with the same SDK id, and delete removes every entry
   * with that id.
   */
  private final List<NodeJSRemoteSdkAdditionalData> myInterpreters = new CopyOnWriteArrayList<>();

  public static @NotNull NodeRemoteInterpreters getInstance() {
    return ApplicationManager.getApplication().getService(NodeRemoteInterpreters.class);
  }

  public @NotNull List<NodeJSRemoteSdkAdditionalData> getInterpreters() {
    // Returns an immutable snapshot, so callers can't change the stored list and won't see later
    // changes to it.
    return List.copyOf(myInterpreters);
  }

  public void add(@NotNull NodeJSRemoteSdkAdditionalData data) {
    myInterpreters.add(data);
  }

  public void delete(@NotNull String sdkId) {
    myInterpreters.removeIf(data -> data.getSdkId().equals(sdkId));
  }

  @Override
  public Element getState() {
    Element state = new Element("state");
    for (NodeJSRemoteSdkAdditionalData data : myInterpreters) {
      Element element = new Element(INTERPRETER).setAttribute(SDK_ID, data.getSdkId());
      data.save(element);
      state.addContent(element);
    }
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // The list is cleared first, so a reload replaces the current entries instead of appending to
    // them.
    myInterpreters.clear();
    for (Object child : state.getChildren(INTERPRETER)) {
      Element element = (Element)child;
      // The SDK id comes from the attribute that getState writes and is passed to load together
      // with the element.
      myInterpreters.add(NodeJSRemoteSdkAdditionalData.load(element, element.getAttributeValue(SDK_ID)));
    }
  }
}
