// Stands in for the host IDE: a project opened on a folder, with its project services and components.
package host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostProject extends UserDataHolderBase implements Project {
  private final Path myBaseDir;
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final Map<Class<?>, Object> myComponents = new ConcurrentHashMap<>();
  private final MessageBus myMessageBus = new MessageBus();
  private volatile boolean myDisposed;

  public HostProject(Path baseDir) {
    myBaseDir = baseDir.toAbsolutePath().normalize();
    com.intellij.openapi.project.ProjectManager.getInstance().projectOpened(this, true);
  }

  @Override
  public String getName() {
    Path name = myBaseDir.getFileName();
    return name == null ? myBaseDir.toString() : name.toString();
  }

  @Override
  public String getBasePath() {
    return myBaseDir.toString().replace('\\', '/');
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return PluginDescriptor.cachedService(myServices, serviceClass, () -> {
      Object service = PluginDescriptor.getInstance().createService("com.intellij.projectService", serviceClass, this);
      if (service == null && isHostClass(serviceClass)) {
        // the host's own project services
        service = PluginDescriptor.newInstance(serviceClass.getName(), this);
      }
      return service;
    });
  }

  /** The project component of the class: one the descriptor registers, or one of the host's own. */
  @Override
  public <T> T getComponent(Class<T> componentClass) {
    return PluginDescriptor.cachedService(myComponents, componentClass, () -> {
      PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("project-components", "implementation-class", componentClass.getName());
      return entry != null || isHostClass(componentClass) ? PluginDescriptor.newInstance(componentClass.getName(), this) : null;
    });
  }

  /** Creates the project components that the descriptor registers, as the host does when it opens the project. */
  public void createComponents() {
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().entries("project-components")) {
      getComponent(PluginDescriptor.loadClass(entry.className()));
    }
  }

  private static boolean isHostClass(Class<?> aClass) {
    return aClass.getName().startsWith("com.intellij.") || aClass.getName().startsWith("com.jetbrains.rider.");
  }

  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    com.intellij.openapi.project.ProjectManager.getInstance().projectOpened(this, false);
    for (Object service : myServices.values()) {
      if (service instanceof com.intellij.openapi.Disposable disposable) {
        Disposer.dispose(disposable);
      }
    }
  }
}
