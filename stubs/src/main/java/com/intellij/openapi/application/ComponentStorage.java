// Stands in for the host IDE: stores the state of persistent application services (those with @State whose state is an element)
// in the storage file under options/ of the config folder.
package com.intellij.openapi.application;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ComponentStorage {
  private ComponentStorage() {
  }

  private static File file(State state) {
    String name = state.storages().length > 0 ? state.storages()[0].value() : "";
    return new File(PathManager.getConfigPath(), "options/" + (name.isEmpty() ? state.name() + ".xml" : name));
  }

  @SuppressWarnings("unchecked")
  static void load(PersistentStateComponent<?> component) {
    State state = component.getClass().getAnnotation(State.class);
    File file = state == null ? null : file(state);
    if (file == null || !file.isFile() || !(component.getState() instanceof Element)) {
      return;
    }
    try {
      Element root = new SAXBuilder().build(file).getRootElement();
      for (Object child : root.getChildren("component")) {
        Element element = (Element)child;
        if (state.name().equals(element.getAttributeValue("name"))) {
          ((PersistentStateComponent<Element>)component).loadState(element);
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  static void save(PersistentStateComponent<?> component) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component.getState() instanceof Element element)) {
      return;
    }
    File file = file(state);
    file.getParentFile().mkdirs();
    try (OutputStream stream = new FileOutputStream(file)) {
      element.setName("component").setAttribute("name", state.name());
      new XMLOutputter(Format.getPrettyFormat()).output(new Document(new Element("application").addContent(element)), stream);
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }
}
