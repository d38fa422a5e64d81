// Stands in for the host IDE: a project opened on a folder, with its project services.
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
      if (service == null && serviceClass.getName().startsWith("com.intellij.")) {
        // the host's own project services
        service = PluginDescriptor.newInstance(serviceClass.getName(), this);
      }
      return service;
    });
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
