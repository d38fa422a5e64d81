// Stands in for the host IDE: a project opened on a folder, with its project services and components; their state is kept in the folder's .idea folder.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostProject extends UserDataHolderBase implements Project {
  private final Path myBaseDir;
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final List<ProjectComponent> myComponents = new ArrayList<>();
  private final MessageBus myMessageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
  private volatile boolean myOpen = true;
  private volatile boolean myDisposed;

  public HostProject(Path baseDir) {
    myBaseDir = baseDir.toAbsolutePath().normalize();
    ProjectManager.getInstance().setOpen(this, true);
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
    return PluginDescriptor.cachedService(myServices, serviceClass, () -> {
      Object service = PluginDescriptor.getInstance().createService("com.intellij.projectService", serviceClass, this);
      if (service == null && serviceClass.getName().startsWith("com.intellij.")) {
        // the host's own project services
        service = PluginDescriptor.newInstance(serviceClass.getName(), this);
      }
      if (service != null) {
        ComponentStore.load(service, getStoreFolder());
      }
      return service;
    });
  }

  /** Creates the registered project components and tells them that the project opened. */
  public void openComponents() {
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().entries("project-components")) {
      ProjectComponent component = PluginDescriptor.newInstance(entry.className(), this);
      component.initComponent();
      myComponents.add(component);
    }
    for (ProjectComponent component : myComponents) {
      component.projectOpened();
    }
  }

  @Override
  public <T> T getComponent(Class<T> componentClass) {
    for (ProjectComponent component : myComponents) {
      if (componentClass.isInstance(component)) {
        return componentClass.cast(component);
      }
    }
    return null;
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
    ProjectManager.getInstance().setOpen(this, false);
    for (ProjectComponent component : myComponents) {
      component.projectClosed();
    }
    myDisposed = true;
    for (ProjectComponent component : myComponents) {
      component.disposeComponent();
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
