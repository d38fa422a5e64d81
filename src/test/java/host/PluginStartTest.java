package host;

import com.intellij.ultimate.UltimateVerifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The start: every class that the descriptor registers can be created by the host. */
class PluginStartTest {
  static {
    // the tests start behind the host's edition check of web deployment
    UltimateVerifier.setCommercialEditionForTests();
  }

  @Test
  void everyRegisteredClassIsCreated(@TempDir Path folder) {
    // A project is opened first, so classes created with a project get one.
    HostProject project = Launcher.openProject(folder);
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().getEntries()) {
      // Every registered entry must name a class.
      assertNotNull(entry.className(), entry.point() + " names no class");
      // Creation has to yield an object for each class name.
      assertNotNull(PluginDescriptor.newInstance(entry.className(), project), entry.className());
    }
  }
}
