// Stands in for the host IDE: a project opened on a folder, with its project services and components; the state of its persistent services is kept in the folder's .idea folder.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A host class that no descriptor registers is still made on first request here; the IntelliJ
 * Platform gives null for a component that is not registered.
 */
public final class HostProject extends UserDataHolderBase implements Project {
  private final Path myBaseDir;
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final Map<Class<?>, Object> myComponents = new ConcurrentHashMap<>();
  private final MessageBus myMessageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
  private volatile boolean myOpen = true;
  private volatile boolean myDisposed;

  public HostProject(Path baseDir) {
    myBaseDir = baseDir.toAbsolutePath().normalize();
    com.intellij.openapi.project.ProjectManager.getInstance().projectOpened(this, true);
  }

  /** Where the project's settings are stored. */
  private Path getStoreFolder() {
    return myBaseDir.resolve(".idea");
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
    return PluginDescriptor.cachedService(myServices, serviceClass, () -> PluginDescriptor.createStoredService(
      "com.intellij.projectService", serviceClass, this, isHostClass(serviceClass), getStoreFolder()));
  }

  /** The project component of the class: one the descriptor registers, or one of the host's own. */
  @Override
  public <T> T getComponent(Class<T> componentClass) {
    return PluginDescriptor.cachedService(myComponents, componentClass, () -> {
      PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("project-components", "implementation-class", componentClass.getName());
      return entry != null || isHostClass(componentClass) ? PluginDescriptor.newInstance(componentClass.getName(), this) : null;
    });
  }

  /** Creates the project components that the descriptor registers, as the host does when it opens the project, and tells them it opened. */
  public void createComponents() {
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().entries("project-components")) {
      if (getComponent(PluginDescriptor.loadClass(entry.className())) instanceof ProjectComponent component) {
        component.initComponent();
      }
    }
    for (Object component : myComponents.values()) {
      if (component instanceof ProjectComponent projectComponent) {
        projectComponent.projectOpened();
      }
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
  public boolean isOpen() {
    return myOpen;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    // the project is closed before its components hear of it
    myOpen = false;
    com.intellij.openapi.project.ProjectManager.getInstance().projectOpened(this, false);
    for (Object component : myComponents.values()) {
      if (component instanceof ProjectComponent projectComponent) {
        projectComponent.projectClosed();
      }
    }
    myDisposed = true;
    for (Object component : myComponents.values()) {
      if (component instanceof ProjectComponent projectComponent) {
        projectComponent.disposeComponent();
      }
    }
    myMessageBus.detachFrom(ApplicationManager.getApplication().getMessageBus());
    for (Object service : myServices.values()) {
      ComponentStore.save(service, getStoreFolder());
      if (service instanceof com.intellij.openapi.Disposable disposable) {
        Disposer.dispose(disposable);
      }
    }
  }
}
