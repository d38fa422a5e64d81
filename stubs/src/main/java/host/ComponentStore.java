// Stands in for the host IDE: keeps the state of persistent components, beans serialized to XML or elements, in files of a folder (a project's .idea folder, the host's config folder).
package host;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializer;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ComponentStore {
  private ComponentStore() {
  }

  /** The storage file of a persistent component; a folder-based project keeps its project-file state in misc.xml and its workspace state in workspace.xml. */
  private static Path file(Object component, Path folder) {
    State state = component.getClass().getAnnotation(State.class);
    if (!(component instanceof PersistentStateComponent<?>) || state == null || state.storages().length == 0) {
      return null;
    }
    // Only the first storage is read and written here, whereas the IDE can also read a component's
    // deprecated storages.
    Storage storage = state.storages()[0];
    String name = storage.value().isEmpty() ? storage.file() : storage.value();
    return folder.resolve(switch (name) {
      case "$PROJECT_FILE$" -> "misc.xml";
      case "$WORKSPACE_FILE$" -> "workspace.xml";
      default -> name;
    });
  }

  /** The component element of a state, or null when the state equals the default (an empty element, or a bean as a new one of its class is). */
  private static Element stored(Object state) {
    if (state instanceof Element element) {
      return element.getContentSize() == 0 && element.getAttributes().isEmpty() ? null : element.setName("component");
    }
    XMLOutputter outputter = new XMLOutputter();
    Element serialized = XmlSerializer.serialize(state);
    Element defaults = XmlSerializer.serialize(XmlSerializer.deserialize(new Element("defaults"), state.getClass()));
    return outputter.outputString(serialized).equals(outputter.outputString(defaults)) ? null : new Element("component").addContent(serialized);
  }

  private static Element findComponent(Element root, String name) {
    for (Object child : root.getChildren("component")) {
      if (name.equals(((Element)child).getAttributeValue("name"))) {
        return (Element)child;
      }
    }
    return null;
  }

  /** Gives a newly created component the state stored for it, if there is one. */
  @SuppressWarnings("unchecked")
  public static void load(Object component, Path folder) {
    Path file = file(component, folder);
    // When nothing is stored, this stub leaves the component as it is; the IDE calls its
    // noStateLoaded instead.
    if (file == null || !Files.isRegularFile(file)) {
      return;
    }
    PersistentStateComponent<Object> persistent = (PersistentStateComponent<Object>)component;
    try {
      Element element = findComponent(new SAXBuilder().build(file.toFile()).getRootElement(), component.getClass().getAnnotation(State.class).name());
      Object current = persistent.getState();
      if (element != null && current instanceof Element) {
        persistent.loadState(element);
      }
      else if (element != null && !element.getChildren().isEmpty() && current != null) {
        persistent.loadState(XmlSerializer.deserialize((Element)element.getChildren().get(0), current.getClass()));
      }
    }
    catch (org.jdom.JDOMException | IOException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  /** Writes the component's state to its storage file, unless it equals the default; a file left without components goes. */
  public static void save(Object component, Path folder) {
    Path file = file(component, folder);
    Object state = file == null ? null : ((PersistentStateComponent<?>)component).getState();
    if (state == null) {
      return;
    }
    String name = component.getClass().getAnnotation(State.class).name();
    try {
      // This stub gives a new file a root named state, whereas the IDE's project files have a
      // project root with version 4.
      Element root = Files.isRegularFile(file) ? (Element)new SAXBuilder().build(file.toFile()).getRootElement().detach() : new Element("state");
      Element old = findComponent(root, name);
      if (old != null) {
        root.removeContent(old);
      }
      Element stored = stored(state);
      if (stored != null) {
        root.addContent(stored.setAttribute("name", name));
      }
      if (root.getChildren().isEmpty()) {
        Files.deleteIfExists(file);
        return;
      }
      Files.createDirectories(folder);
      try (OutputStream out = Files.newOutputStream(file)) {
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
      }
    }
    catch (org.jdom.JDOMException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
