// Stands in for the host IDE: the new-project wizard, driven from the launcher.
package host;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectTemplatesFactory;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.SwingUtilities;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

final class NewProjectCommand {
  private static final long SETTLE_MILLIS = 5000;
  private static final long WORK_MILLIS = 300000;

  private NewProjectCommand() {
  }

  /**
   * Finds the generator by name among the registered project generators and the templates of the registered template
   * factories, takes the settings its peer shows once its background work is done, and generates the project in a new folder.
   */
  static int run(String name, Path folder, PrintStream out) throws IOException, InterruptedException, InvocationTargetException {
    WebProjectGenerator<Object> generator = find(name);
    WebProjectGenerator.GeneratorPeer<Object> peer = onEventThread(generator::createPeer);
    ValidationInfo error = awaitSettled(peer);
    if (error != null) {
      out.println("invalid settings: " + error.message);
      return 1;
    }
    Object settings = onEventThread(peer::getSettings);
    Files.createDirectories(folder);
    HostProject project = Launcher.openProject(folder);
    try {
      VirtualFile baseDir = LocalFileSystem.getInstance().findFileByNioFile(folder);
      generator.generateProject(project, baseDir, settings, new Module(project, project.getName()));
      SwingUtilities.invokeAndWait(() -> { });
    }
    finally {
      Launcher.awaitNotificationWindows();
      Disposer.dispose(project);
    }
    try (Stream<Path> files = Files.list(folder)) {
      files.map(p -> p.getFileName().toString()).sorted().forEach(f -> out.println("created " + f));
    }
    return 0;
  }

  /**
   * Waits, as a user does, until the panel's background work (e.g. loading versions) has run and its settings are valid;
   * gives up after a few seconds when no work starts, or when started work ends with invalid settings.
   */
  private static ValidationInfo awaitSettled(WebProjectGenerator.GeneratorPeer<Object> peer)
    throws InterruptedException, InvocationTargetException {
    long start = System.currentTimeMillis();
    boolean workSeen = false;
    while (true) {
      boolean running = onEventThread(peer::isBackgroundJobRunning);
      ValidationInfo error = running ? null : onEventThread(peer::validate);
      if (!running && (error == null || workSeen || System.currentTimeMillis() - start > SETTLE_MILLIS)
          || System.currentTimeMillis() - start > WORK_MILLIS) {
        return running ? new ValidationInfo("the panel's background work did not end", null) : error;
      }
      workSeen |= running;
      Thread.sleep(100);
    }
  }

  private static <T> T onEventThread(java.util.function.Supplier<T> supplier) throws InterruptedException, InvocationTargetException {
    java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
    return result.get();
  }

  @SuppressWarnings("unchecked")
  private static WebProjectGenerator<Object> find(String name) {
    PluginDescriptor descriptor = PluginDescriptor.getInstance();
    List<Object> generators = new ArrayList<>(descriptor.getExtensions("com.intellij.directoryProjectGenerator"));
    for (ProjectTemplatesFactory factory : descriptor.<ProjectTemplatesFactory>getExtensions("com.intellij.projectTemplatesFactory")) {
      for (String group : factory.getGroups()) {
        generators.addAll(Arrays.asList(factory.createTemplates(group, new WizardContext())));
      }
    }
    for (Object generator : generators) {
      if (generator instanceof WebProjectGenerator<?> webGenerator && webGenerator.getName().equals(name)) {
        return (WebProjectGenerator<Object>)webGenerator;
      }
    }
    throw new Launcher.UsageException("no project generator is registered with name " + name);
  }
}
