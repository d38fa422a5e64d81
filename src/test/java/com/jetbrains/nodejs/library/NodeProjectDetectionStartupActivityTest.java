package com.jetbrains.nodejs.library;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.notification.Notification;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import host.HostProject;
import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.event.HyperlinkEvent;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Opening a Node.js project runs the startup activities, which offer a library for node_modules; its link "create" makes it, and it is not offered again. */
class NodeProjectDetectionStartupActivityTest {
  @Test
  void openingNodeProjectNotifies(@TempDir Path folder) throws Exception {
    Files.createDirectory(folder.resolve("node_modules"));
    Files.writeString(folder.resolve("package.json"), "{}");
    // the user clicks "create" in the notification
    Notification.setHeadlessUser(n -> n.getListener().hyperlinkUpdate(n, new HyperlinkEvent(n, HyperlinkEvent.EventType.ACTIVATED, null, "CREATE_LIBRARY")));
    // The lambda needs an effectively final holder for the opened project; getAndSet returns the
    // earlier null as the block's value.
    AtomicReference<HostProject> project = new AtomicReference<>();
    String output;
    try {
      output = captureOut(() -> project.getAndSet(Launcher.openProject(folder)));
    }
    finally {
      Notification.setHeadlessUser(null);
    }
    assertTrue(output.contains("[Node.js Project Detector] INFORMATION: Node.js project detected"), output);
    JSLibraryManager libraries = JSLibraryManager.getInstance(project.get());
    // The library takes its name from the project folder's name.
    ScriptingLibraryModel library = libraries.getLibraryByName("Node.js Dependencies for " + folder.getFileName());
    VirtualFile root = LocalFileSystem.getInstance().findFileByNioFile(folder);
    // The library's only source is the node_modules folder.
    assertEquals(Set.of(root.findChild("node_modules")), library.getSourceFiles());
    // The project root maps to the new library.
    assertEquals(library, libraries.getLibraryMappings().getMappings().get(root));

    // the next start has the library, so node_modules is not offered again
    project.get().dispose();
    // Reopening after dispose finds the library, so no notification is shown.
    String next = captureOut(() -> Launcher.openProject(folder));
    assertFalse(next.contains("Node.js project detected"), next);
  }

  @Test
  void nodeModulesWithoutPackageJsonIsNoNodeProject(@TempDir Path folder) throws Exception {
    Files.createDirectory(folder.resolve("node_modules"));
    // Without package.json, node_modules alone does not mark the folder as a Node.js project.
    String output = captureOut(() -> Launcher.openProject(folder));
    assertFalse(output.contains("Node.js project detected"), output);
  }
}
