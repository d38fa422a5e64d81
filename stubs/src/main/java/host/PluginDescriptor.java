// Stands in for the host IDE: reads META-INF/plugin.xml and creates the classes it registers.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginDescriptor {
  /** One registered extension, service, configurable, action or project component: the point it is under and its attributes. */
  public record Entry(String point, Map<String, String> attributes) {
    public String get(String name) {
      return attributes.get(name);
    }

    /** The class that the host creates for this entry. */
    public String className() {
      for (String name : new String[]{"serviceImplementation", "implementation", "instance", "implementationClass", "class", "provider",
                                      "implementation-class", "factoryClass"}) {
        String value = attributes.get(name);
        if (value != null) {
          return value;
        }
      }
      return null;
    }
  }

  private static PluginDescriptor ourInstance;

  private final List<Entry> myEntries = new ArrayList<>();
  private final Map<String, String> myPointTypes = new LinkedHashMap<>();
  private final Map<String, List<?>> myExtensions = new ConcurrentHashMap<>();

  private PluginDescriptor(Document document) {
    Element root = document.getDocumentElement();
    for (Element section : children(root)) {
      switch (section.getTagName()) {
        case "extensionPoints" -> {
          for (Element point : children(section)) {
            // A point with neither a qualifiedName nor an id element in the file stops here in
            // this stub, while the IntelliJ Platform takes the plugin's name as its id when id is
            // absent.
            String name = point.hasAttribute("qualifiedName") ? point.getAttribute("qualifiedName")
                                                              : root.getElementsByTagName("id").item(0).getTextContent().trim() + "." + point.getAttribute("name");
            myPointTypes.put(name, point.hasAttribute("interface") ? point.getAttribute("interface") : point.getAttribute("beanClass"));
          }
        }
        case "extensions" -> {
          String namespace = section.getAttribute("defaultExtensionNs");
          for (Element extension : children(section)) {
            myEntries.add(new Entry(namespace + "." + extension.getTagName(), attributes(extension)));
          }
        }
        case "actions" -> {
          for (Element action : children(section)) {
            // Only actions placed directly under actions are registered in this stub; the IntelliJ
            // Platform also registers the actions declared inside group elements.
            if (action.getTagName().equals("action")) {
              myEntries.add(new Entry("action", attributes(action)));
            }
          }
        }
        case "project-components" -> {
          for (Element component : children(section)) {
            Map<String, String> attributes = new LinkedHashMap<>();
            for (Element child : children(component)) {
              attributes.put(child.getTagName(), child.getTextContent().trim());
            }
            myEntries.add(new Entry("project-components", attributes));
          }
        }
        // Other sections, such as applicationListeners and projectListeners, are skipped in this
        // stub, while the IntelliJ Platform registers the listeners they declare.
        default -> { }
      }
    }
  }

  public static synchronized PluginDescriptor getInstance() {
    if (ourInstance == null) {
      try (InputStream stream = PluginDescriptor.class.getResourceAsStream("/META-INF/plugin.xml")) {
        if (stream == null) {
          throw new IllegalStateException("META-INF/plugin.xml is not on the class path");
        }
        ourInstance = new PluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream));
      }
      catch (Exception e) {
        throw new IllegalStateException("Cannot read META-INF/plugin.xml", e);
      }
    }
    return ourInstance;
  }

  public List<Entry> getEntries() {
    return myEntries;
  }

  public List<Entry> entries(String point) {
    return myEntries.stream().filter(e -> e.point().equals(point)).toList();
  }

  /** The entry registered under the point whose attribute has the value. */
  public Entry find(String point, String attribute, String value) {
    return entries(point).stream().filter(e -> value.equals(e.get(attribute))).findFirst().orElse(null);
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> getExtensions(String point) {
    // Extensions are made in the order the file lists them, with any order attribute ignored; the
    // IntelliJ Platform sorts them by values such as first and last.
    return (List<T>)myExtensions.computeIfAbsent(point, p -> entries(p).stream().map(e -> newInstance(e.className(), null)).toList());
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getExtensionArray(String point) {
    List<T> list = getExtensions(point);
    String type = myPointTypes.get(point);
    Class<?> componentType = Object.class;
    if (type != null && !type.isEmpty()) {
      componentType = loadClass(type);
    }
    return list.toArray((T[])Array.newInstance(componentType, list.size()));
  }

  /** Creates the service registered under the point (application or project) for the requested class. */
  public Object createService(String point, Class<?> serviceClass, Project project) {
    for (Entry entry : entries(point)) {
      String implementation = entry.get("serviceImplementation");
      if (serviceClass.getName().equals(entry.get("serviceInterface")) || serviceClass.getName().equals(implementation)) {
        return newInstance(implementation, project);
      }
    }
    return null;
  }

  /** Creates the service registered under the point, else (when hostOwn) the host's own class, with its state loaded from the folder. */
  public static Object createStoredService(String point, Class<?> serviceClass, Project project, boolean hostOwn, java.nio.file.Path storeFolder) {
    Object service = getInstance().createService(point, serviceClass, project);
    if (service == null && hostOwn) {
      service = newInstance(serviceClass.getName(), project);
    }
    if (service != null) {
      ComponentStore.load(service, storeFolder);
    }
    return service;
  }

  /** The cached service of the class, created once (outside the cache's lock, since a service may ask for others while it is made). */
  public static <T> T cachedService(Map<Class<?>, Object> cache, Class<T> serviceClass, java.util.function.Supplier<Object> create) {
    Object service = cache.get(serviceClass);
    if (service == null) {
      service = create.get();
      if (service == null) {
        return null;
      }
      Object previous = cache.putIfAbsent(serviceClass, service);
      if (previous != null) {
        service = previous;
      }
    }
    return serviceClass.cast(service);
  }

  public static Class<?> loadClass(String name) {
    try {
      return Class.forName(name, true, PluginDescriptor.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Registered class is missing: " + name, e);
    }
  }

  /** Creates a registered class as the host does: with the project where its constructor takes one, else with no arguments. */
  @SuppressWarnings("unchecked")
  public static <T> T newInstance(String className, Project project) {
    Class<?> aClass = loadClass(className);
    try {
      if (project != null) {
        for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
          if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
            constructor.setAccessible(true);
            return (T)constructor.newInstance(project);
          }
        }
        // a constructor that takes the project and services of the host: the host hands them in
        for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
          Class<?>[] types = constructor.getParameterTypes();
          if (types.length > 1 && java.util.Arrays.asList(types).contains(Project.class)) {
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
              arguments[i] = types[i] == Project.class ? project : ApplicationManager.getApplication().getService(types[i]);
            }
            constructor.setAccessible(true);
            return (T)constructor.newInstance(arguments);
          }
        }
      }
      for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
        // an application service the constructor asks for is handed in
        if (constructor.getParameterCount() == 1 && getInstance().find("com.intellij.applicationService", "serviceInterface",
                                                                         constructor.getParameterTypes()[0].getName()) != null) {
          constructor.setAccessible(true);
          return (T)constructor.newInstance(ApplicationManager.getApplication().getService(constructor.getParameterTypes()[0]));
        }
      }
      try {
        Object instance = aClass.getDeclaredField("INSTANCE").get(null);
        if (instance != null) {
          return (T)instance;
        }
      }
      catch (NoSuchFieldException ignored) {
      }
      Constructor<?> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return (T)constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }

  private static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element childElement) {
        result.add(childElement);
      }
    }
    return result;
  }

  private static Map<String, String> attributes(Element element) {
    Map<String, String> result = new LinkedHashMap<>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      result.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    return result;
  }
}
