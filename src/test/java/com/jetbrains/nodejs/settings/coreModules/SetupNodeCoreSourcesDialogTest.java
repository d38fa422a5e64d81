/*
 * Drives the dialog that sets up Node.js core module sources as a library, both from a local
 * archive and from a download. The download comes from an in-process HTTP server, whose base
 * address the dialog reads from the nodejs.dist.url property. The server and the host system
 * folder are set up once for the whole class in a static temporary folder, and each test opens a
 * project in its own folder. nodeSourcesArchive builds a tar.gz laid out like a Node source
 * archive, and openDialog waits until the dialog enables OK. assertCoreLibrary checks that the
 * library's modules can be found, that it is in scope for the project and that the configured
 * version matches.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ArrayUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.sun.net.httpserver.HttpServer;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core sources dialog, driven as a user does, sets up the core modules library from an archive or a download. */
class SetupNodeCoreSourcesDialogTest {
  /**
   * This is the only version the server has an archive for; requests for any other path get a 404,
   * which the failed download test relies on with 97.0.0.
   */
  private static final String SERVED_VERSION = "99.1.0";
  @TempDir
  static Path ourDir;
  /**
   * One server is shared by all tests in the class and stopped after the last one.
   */
  private static HttpServer ourServer;

  @BeforeAll
  static void serveNodeSources() throws Exception {
    Path archive = nodeSourcesArchive(ourDir.resolve("served"), SERVED_VERSION, "downloaded_module");
    // Port 0 lets the system choose a free port, which is read back below to build the base URL.
    ourServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ourServer.createContext("/dist/", exchange -> {
      // Only the exact path /dist/v99.1.0/node-v99.1.0.tar.gz counts as served.
      boolean served = exchange.getRequestURI().getPath().equals("/dist/v" + SERVED_VERSION + "/node-v" + SERVED_VERSION + ".tar.gz");
      byte[] body = served ? Files.readAllBytes(archive) : new byte[0];
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      // A length of -1 tells the server there is no body. HEAD requests never get a body, and a
      // 404 has an empty body, so both get -1.
      exchange.sendResponseHeaders(served ? 200 : 404, head ? -1 : body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (!head) {
          out.write(body);
        }
      }
    });
    ourServer.start();
    // The dialog builds its download URL from this base, as the download test checks, so it must
    // be set before any dialog is opened; host.system.path puts the host's system folder inside
    // the temporary directory.
    System.setProperty("nodejs.dist.url", "http://127.0.0.1:" + ourServer.getAddress().getPort() + "/dist");
    System.setProperty("host.system.path", ourDir.resolve("system").toString());
  }

  @AfterAll
  static void stopServer() {
    // stop(0) closes the server at once without waiting for exchanges still in progress.
    ourServer.stop(0);
  }

  @Test
  void sourcesFromLocalArchive(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    Path archive = nodeSourcesArchive(folder.resolve("archive"), "98.1.0", "archived_module");
    SetupNodeCoreSourcesDialog dialog = openDialog(project, "98.1.0");
    onEdt(() -> {
      // The archive option is chosen first; the archive path field is then taken to be the first
      // editable text field.
      findVisible(dialog.getContentPanel(), JBRadioButton.class, b -> b.getText().equals("Archive file")).doClick();
      findVisible(dialog.getContentPanel(), JTextField.class, JTextField::isEditable).setText(archive.toString());
      dialog.clickDefaultButton();
      return null;
    });
    assertTrue(dialog.isOK());
    assertCoreLibrary(project, "98.1.0", "archived_module");
  }

  @Test
  void sourcesDownloadedFromServer(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    SetupNodeCoreSourcesDialog dialog = openDialog(project, SERVED_VERSION);
    // Before any option is changed, the first visible text field shows the download URL for the
    // requested version.
    String url = onEdt(() -> findVisible(dialog.getContentPanel(), JTextField.class, f -> true).getText());
    assertEquals(System.getProperty("nodejs.dist.url") + "/v99.1.0/node-v99.1.0.tar.gz", url);
    onEdt(() -> {
      dialog.clickDefaultButton();
      return null;
    });
    assertCoreLibrary(project, SERVED_VERSION, "downloaded_module");
  }

  @Test
  void failedDownloadIsReportedAndSetsUpNothing(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    SetupNodeCoreSourcesDialog dialog = openDialog(project, "97.0.0");
    // Version 97.0.0 is not served, so the download gets a 404; the error is printed, and no
    // library with that version's name exists afterwards.
    String output = captureOut(() -> onEdt(() -> {
      dialog.clickDefaultButton();
      return null;
    }));
    assertTrue(output.contains("ERROR: Can't set up Node.js v97.0.0 Core Modules"), output);
    assertNull(JSLibraryManager.getInstance(project).getLibraryByName(NodeSettingsUtil.getCoreLibraryName("97.0.0")));
  }

  @Test
  void wrongArchivePathKeepsDialogOpen(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    SetupNodeCoreSourcesDialog dialog = openDialog(project, "96.0.0");
    String output = captureOut(() -> onEdt(() -> {
      findVisible(dialog.getContentPanel(), JBRadioButton.class, b -> b.getText().equals("Archive file")).doClick();
      // This archive path does not exist, so OK shows the message and leaves the dialog open,
      // which keeps isOK false.
      findVisible(dialog.getContentPanel(), JTextField.class, JTextField::isEditable).setText(folder.resolve("none.tar.gz").toString());
      dialog.clickDefaultButton();
      return null;
    }));
    assertTrue(output.contains("Path to archive file is incorrect."), output);
    assertFalse(dialog.isOK());
  }

  @Test
  void configureButtonOfSettingsPageSetsUpLibraryAndDropsOldOne(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    JSLibraryManager libraries = JSLibraryManager.getInstance(project);
    // An older global core library associated with the project; setting up new sources with the
    // remove option selected must take it out of the project scope.
    ScriptingLibraryModel oldLibrary = libraries.createLibrary(NodeSettingsUtil.getCoreLibraryName("94.0.0"), VirtualFile.EMPTY_ARRAY,
                                                               VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY,
                                                               ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
    oldLibrary.setFrameworkDescriptor(new ScriptingFrameworkDescriptor(NodeCoreModulesManager.NODE_CORE_MODULE_FRAMEWORK_NAME, "94.0.0"));
    JSLibraryMappings.getInstance(project).associateWithProject(oldLibrary.getName());
    Path archive = nodeSourcesArchive(folder.resolve("archive"), "20.0.0", "page_module");
    // The page sets up the library for the version of the node on PATH, not for the archive's
    // 20.0.0, so the expected name comes from node -v with its v removed.
    String libraryName = NodeSettingsUtil.getCoreLibraryName(shell("node -v").substring(1));

    Configurable page = PluginDescriptor.newInstance(
      PluginDescriptor.getInstance().find("com.intellij.projectConfigurable", "id", "settings.nodejs").className(), project);
    JComponent component = onEdt(() -> {
      JComponent c = page.createComponent();
      page.reset();
      return c;
    });
    waitForIdle();
    // The callback is registered before the button is clicked so that it answers the dialog that
    // Configure... opens; it also checks that removing old dependencies is selected by default.
    DialogWrapper.setHeadlessUser(dialog -> {
      findVisible(dialog.getContentPanel(), JBRadioButton.class, b -> b.getText().equals("Archive file")).doClick();
      findVisible(dialog.getContentPanel(), JTextField.class, JTextField::isEditable).setText(archive.toString());
      assertTrue(findVisible(dialog.getContentPanel(), JCheckBox.class, b -> b.getText().startsWith("Remove old dependencies")).isSelected());
      dialog.clickDefaultButton();
    });
    try {
      onEdt(() -> {
        findVisible(component, JButton.class, b -> "Configure...".equals(b.getText())).doClick();
        return null;
      });
      List<String> texts = onEdt(() -> visibleTexts(component));
      assertTrue(texts.contains("Core module sources are set up as library '" + libraryName + "'"), texts.toString());
      VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
      assertFalse(JSLibraryMappings.getInstance(project).isLibraryInScopeFor(baseDir, oldLibrary.getName()));
      assertTrue(JSLibraryMappings.getInstance(project).isLibraryInScopeFor(baseDir, libraryName));
    }
    finally {
      // The cleanup runs even if an assertion fails, so neither the headless user nor the
      // libraries created here carry over into other tests.
      DialogWrapper.setHeadlessUser(null);
      libraries.removeLibrary(oldLibrary);
      ScriptingLibraryModel library = libraries.getLibraryByName(libraryName);
      if (library != null) {
        libraries.removeLibrary(library);
      }
    }
  }

  /** Opens the dialog and waits until it has checked where the sources can be downloaded from. */
  private static SetupNodeCoreSourcesDialog openDialog(HostProject project, String version) throws Exception {
    // command -v node prints the path of the node on PATH, which the dialog gets as its
    // interpreter.
    String node = shell("command -v node");
    SetupNodeCoreSourcesDialog dialog = onEdt(() -> new SetupNodeCoreSourcesDialog(project, version, node, null));
    // Polls up to 200 times at 50 ms intervals, about 10 seconds in total, until OK is enabled;
    // the assertion below fails if it never is.
    for (int i = 0; i < 200 && !onEdt(() -> dialog.getOKAction().isEnabled()); i++) {
      Thread.sleep(50);
    }
    assertTrue(onEdt(() -> dialog.getOKAction().isEnabled()));
    return dialog;
  }

  private static void assertCoreLibrary(HostProject project, String version, String moduleName) {
    NodeCoreModulesManager manager = NodeCoreModulesManager.getInstance(project);
    // Finding the module by name shows that the archive's lib file was taken in; README.js sits at
    // the archive's top level outside lib and must not be found as a module.
    VirtualFile moduleFile = manager.findCoreModuleFileByName(moduleName, null);
    assertNotNull(moduleFile, moduleName);
    assertTrue(manager.isCoreModuleLibraryFile(moduleFile));
    assertNull(manager.findCoreModuleFileByName("README", null));
    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    assertTrue(JSLibraryMappings.getInstance(project).isLibraryInScopeFor(baseDir, NodeSettingsUtil.getCoreLibraryName(version)));
    // The configured interpreter version has to match the version of the sources just set up.
    assertEquals(version, NodeSettingsUtil.getConfiguredInterpreterVersion().getParsedVersion());
  }

  /** A node-vX.tar.gz as nodejs.org serves it: one top folder with lib/*.js, doc/api and other files. */
  private static Path nodeSourcesArchive(Path dir, String version, String moduleName) throws Exception {
    // Everything sits under one folder named node-v plus the version, for example
    // node-v98.1.0/lib/archived_module.js.
    Path top = dir.resolve("node-v" + version);
    Files.createDirectories(top.resolve("lib/internal"));
    Files.createDirectories(top.resolve("doc/api"));
    Files.writeString(top.resolve("lib/" + moduleName + ".js"), "exports.x = 1;\n");
    Files.writeString(top.resolve("lib/internal/util.js"), "exports.y = 2;\n");
    Files.writeString(top.resolve("doc/api/" + moduleName + ".json"), "{}\n");
    Files.writeString(top.resolve("README.js"), "// not a module\n");
    // tar runs inside dir so the archive holds the top folder under a relative path; the archive
    // is named node.tar.gz whatever the version.
    shell("cd '" + dir + "' && tar czf node.tar.gz node-v" + version);
    return dir.resolve("node.tar.gz");
  }
}
